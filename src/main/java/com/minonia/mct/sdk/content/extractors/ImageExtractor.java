/*
 * Supplies the image source for the scan in MediaExtractor: a query for the data column of
 * external images, and a mapping from each row's path to a java.io.File, tagged photos.sync.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.minonia.util.Log;

import java.io.File;

public class ImageExtractor extends MediaExtractor {

	public ImageExtractor(Context context, Log log) {
		super(context, log);
	}

	@Override
	protected final Cursor queryCursor() {
		return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
	}

	@Override
	public final String getSyncType() {
		return "photos.sync";
	}

	@Override
	protected final File getFile(Cursor fileCursor) {
		String path = fileCursor.getString(getColumnIndex(fileCursor, MediaStore.MediaColumns.DATA));
		return new File(path);
	}

}
