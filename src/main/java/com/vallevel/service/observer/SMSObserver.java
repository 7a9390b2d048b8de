package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.sms.SmsUriTools;

import java.util.Map;

/**
 * This class is responsible for SMS data observation. It contains notifiable URI for all SMS data.
 * See {@link BAbstractContentObserver} for more informations.
 * 
 */
public class SMSObserver extends BAbstractContentObserver
{
	@Override
	public void onCreate(final Context a_context, final Map<String, String> a_parameters)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, "SMSObserver - onCreate");
		super.onCreate(a_context, a_parameters);
		// The four SMS URIs are observed together, so a change reported on any of them is
		// dispatched as SMS content changed.
		uris = new Uri[4];
		uris[0] = SmsUriTools.smsUri;
		uris[1] = SmsUriTools.conversationsUri;
		uris[2] = SmsUriTools.inboxUri;
		uris[3] = SmsUriTools.sentUri;
		// Set after super.onCreate so this type is the one dispatched on change.
		contentChangedType = DataObserversManager.NotificationContentChanged.SMS;
	}
}
