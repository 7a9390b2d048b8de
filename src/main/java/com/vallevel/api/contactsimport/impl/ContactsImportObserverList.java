/*
 * Forwards contacts-import state changes to registered observers: notifyObserver casts each
 * non-null ContactsImportObserver and hands it the state and extras, logs an error for objects of
 * any other class, and only warns about null observers in debug builds.
 */
package com.vallevel.api.contactsimport.impl;

import android.util.Log;

import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.app.CoreConfig;

import java.util.Map;

public class ContactsImportObserverList extends AbstractObserverList
{
	private static final boolean debugEnabled = ContactsImportTool.debugEnabled;
	
	@Override
	public final void notifyObserver(Object a_observer, Object a_state,
			Map<? extends Object, Object> a_extras)
	{
		ContactsImportObserver observer = null;
		
		if ( a_observer != null )
		{
			if ( a_observer instanceof ContactsImportObserver )
			{
				observer = (ContactsImportObserver) a_observer;
				// a_state must be a ContactsImportState or null, otherwise this cast throws
				// ClassCastException before the observer runs.
				observer.onImportState((ContactsImportState) a_state, (Map) a_extras);
			}
			else
			{
				Log.e(CoreConfig.logTag, "ContactsImportObserverList - notify - The observer is not from the right class.");
			}
		} else
		{
			if ( CoreConfig.DEBUG ) Log.w(CoreConfig.logTag, "ContactsImportObserverList - notify - The observer is null.");
		}
	}
}
