/*
 * Content observer for contacts. onCreate keeps the base parameter handling, then watches
 * ContactsContract.RawContacts.CONTENT_URI and its descendants, so raw-contact changes reach
 * listeners as CONTACT after the base class's delay.
 */
package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

public class ContactObserver extends BAbstractContentObserver
{
	@Override
	public void onCreate(Context a_context, Map<String, String> a_parameters)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "ContactObserver - onCreate");
		super.onCreate(a_context, a_parameters);
		
		uris = new Uri[] { ContactsContract.RawContacts.CONTENT_URI };
		contentChangedType = DataObserversManager.NotificationContentChanged.CONTACT;
	}

}
