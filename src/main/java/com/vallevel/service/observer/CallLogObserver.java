/*
 * Content observer for the call log. onCreate keeps the base parameter handling, then points uris
 * at CallLog.Calls.CONTENT_URI, so changes are dispatched as CALLLOG through the base class's
 * delayed path.
 */
package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

public class CallLogObserver extends BAbstractContentObserver
{
	@Override
	public void onCreate(Context a_context, Map<String, String> a_parameters)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "CallLogObserver - onCreate");
		super.onCreate(a_context, a_parameters);
		
		uris = new Uri[] { CallLog.Calls.CONTENT_URI };
		contentChangedType = DataObserversManager.NotificationContentChanged.CALLLOG;
	}
}
