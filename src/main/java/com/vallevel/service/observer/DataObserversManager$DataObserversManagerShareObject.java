package com.vallevel.service.observer;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

/**
 * Share object that ties listener registration to enabling or disabling the matching content
 * observer.
 */
public class DataObserversManager$DataObserversManagerShareObject
extends BAbstractObserversManager.BObserversManagerShareObject
{
	final DataObserversManager manager2;

	public DataObserversManager$DataObserversManagerShareObject(DataObserversManager manager,
			String a_sObjectName, Object a_receiver) {
		super(manager,a_sObjectName, a_receiver);
		manager2 =manager;
	}

	final public void registerContentListener(
			DataObserversManager$NotificationContentChanged a_type,
			BAbstractObserversManager.INotificationListener a_listener)
	{
		if (DataObserversManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "DataObserversManager - registerListener");
		super.registerListener(a_type.ordinal(), a_listener);
		BAbstractObserversManager.INotificationObserver contentObserver = manager2.getObserver(a_type.ordinal());
		if (contentObserver != null)
		{
			// enable(true) is idempotent, so registering extra listeners does not re-register
			// URIs.
			contentObserver.enable(true);
		}
		else
		{
			if (CoreConfig.DEBUG) Log.w(CoreConfig.logTag, "DataObserversManager - registerListener contentObserver NULL");
		}
	}

	final public void unregisterContentListener(
			DataObserversManager$NotificationContentChanged a_type,
			BAbstractObserversManager.INotificationListener a_listener)
	{
		if (DataObserversManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "DataObserversManager - unregisterListener");
		super.unregisterListener(a_type.ordinal(), a_listener);

		BAbstractObserversManager.INotificationObserver contentObserver = manager2.getObserver(a_type.ordinal());
		if (contentObserver != null)
		{
			// This disables the observer even if other listeners of this type are still
			// registered.
			contentObserver.enable(false);
		}
		else
		{
			if (CoreConfig.DEBUG) Log.w(CoreConfig.logTag, "DataObserversManager - unregisterListener contentObserver NULL");				
		}
	}
}
