package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

/**
 * This class is responsible for media data observation. <br>
 * It contains notifiable URI for external image, video and audio data.<br>
 * See {@link BAbstractContentObserver} for more informations.<br>
 * 
 */
public class MediaObserver extends BAbstractContentObserver
{
	private String mediaPathSuffix = "";

	@Override
	public void onCreate(final Context context, final Map<String, String> params)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, "MediaObserver - onCreate");
		super.onCreate(context, params);

		// With null params the suffix keeps its prior value, which is empty on a fresh instance.
		if (params != null)
		{
			String suffix = params.get("MediaPathSuffix");
			if (!TextUtils.isEmpty(suffix))
			{
				mediaPathSuffix = suffix;
			}
			else
			{
				mediaPathSuffix = "";
			}
		}

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, "MediaObserver - getUri()");
		// Built after super.onCreate so the base class cannot replace these URIs.
		uris = new Uri[3];
		// Each URI gets the same suffix, so an empty suffix observes the bare external content URI
		// of each media type.
		uris[0] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaPathSuffix);
		uris[1] = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaPathSuffix);
		uris[2] = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaPathSuffix);
		contentChangedType = DataObserversManager.NotificationContentChanged.MEDIA;
	}
}
