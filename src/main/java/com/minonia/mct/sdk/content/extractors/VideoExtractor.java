package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.minonia.util.Log;

import java.io.File;

/**
 * Lists videos from the external MediaStore; files under the app's own card folder are left out.
 */
public class VideoExtractor extends MediaExtractor {

	private final String cardDirPath;

	public VideoExtractor(Context context, String cardDirPath, Log log) {
		super(context, log);
		this.cardDirPath = cardDirPath;
	}

	@Override
	protected final Cursor queryCursor() {
		return contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
	}

	@Override
	public final String getSyncType() {
		return "videos.sync";
	}

	@Override
	protected final File getFile(Cursor fileCursor) {
		String path = fileCursor.getString(getColumnIndex(fileCursor, MediaStore.MediaColumns.DATA));
		if (path == null || (cardDirPath != null && cardDirPath.length() > 0 && path.startsWith(cardDirPath))) {
			return null;
		}
		return new File(path);
	}
}
