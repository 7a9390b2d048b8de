package com.vallevel.service.pushnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands them to
 * GCMIntentService under a partial wake lock, which the service releases with
 * completeWakefulIntent.
 */
public class BGcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(component));
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
