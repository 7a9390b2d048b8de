/*
 * Handles intents delivered by a Google Cloud Messaging receiver on the IntentService worker
 * thread and turns received messages into local broadcasts with the action
 * "service.pushnotification.cgm.receiveddata". Send-error and deleted-message types are only
 * logged. A regular message whose TYPE extra is "1" forwards all of its extras; any other regular
 * message forwards only its body text under "gcmdata". completeWakefulIntent is reached on every
 * path, whichever branch ran.
 */
package com.vallevel.service.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

import java.util.Set;

public class GCMIntentService extends IntentService
{
	public GCMIntentService()
	{
		// IntentService uses this name for its worker thread.
		super("GCMIntentService");
	}

	private static final boolean localDebug = PushNotificationManager.LOCAL_DEBUG;

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (localDebug) Log.d(CoreConfig.logTag, "GCMIntentService - onMessage - " + intent);
		String messageType;

		// Get the data from the GCM message.
		if (null != intent)
		{
			if (localDebug)
			{
				// This first pass only logs each extra; the extras are fetched again below for the
				// real processing.
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					Set<String> keys = extras.keySet();
					for (String key : keys)
					{
						Object obj = extras.get(key);
						if (obj != null && localDebug)
						{
							Log.d(CoreConfig.logTag, "GCMIntentService - onMessage - receive " + key + " = " + obj.toString());
						}
					}
				}
			}
			Bundle extras = intent.getExtras();
			// When no instance is returned, the intent is only logged below and nothing is
			// broadcast.
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			if (gcm != null)
			{
				messageType = gcm.getMessageType(intent);
				// Intents with no extras or empty extras are dropped silently, whatever their
				// message type.
				if (extras != null && !extras.isEmpty())
				{ // check message type
					if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
					{
						if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "GCMIntentService - Send error: " + extras.toString());
					}
					else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
					{
						if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "GCMIntentService -  Deleted messages on server: " + extras.toString());
					}
					else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
					{
						String dataType = intent.getStringExtra("TYPE");
						// The comparison ignores case, and an empty or missing TYPE sends the
						// message down the text path.
						if (!TextUtils.isEmpty(dataType) && dataType.equalsIgnoreCase("1"))
						{
							// Data message: forward all extras.
							Intent broadcastIntent = new Intent();
							broadcastIntent.putExtras(extras);
							DeviceServiceApi.sendBroadcast(this, "service.pushnotification.cgm.receiveddata", broadcastIntent);
						}
						else
						{
							String body = intent.getStringExtra("body");
							// Falls back to the upper-case "BODY" key when "body" is missing or
							// empty.
							if(TextUtils.isEmpty(body)){
								body = intent.getStringExtra("BODY");
							}
							
							String from = intent.getStringExtra("from");

							if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "GCMIntentService - onMessage - receive body=" + body + " from=" + from);

							// Only a null body is rejected; if "body" is empty and "BODY" holds an
							// empty string, that empty string is still broadcast.
							if (body == null)
							{
								Log.w(CoreConfig.logTag, "GCMIntentService - onMessage - Received message with no data.");
							}
							else
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.putExtra("gcmdata", body);
								DeviceServiceApi.sendBroadcast(this, "service.pushnotification.cgm.receiveddata", broadcastIntent);
							}
						}
					}
				}
			}
			else
			{
				Log.w(CoreConfig.logTag, "GCMIntentService - onMessage - no GCM instance (surely a stub).");
			}

		}
		else
		{
			Log.w(CoreConfig.logTag, "GCMIntentService - onMessage - Received message with no intent.");
		}
		// finish handle the intent, release partial wake lock
		BGcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
