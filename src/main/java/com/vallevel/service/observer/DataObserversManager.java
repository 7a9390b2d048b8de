/*
 * Routes content-change notifications from the content observers to the listeners registered for
 * each change type. onCreate builds one empty listener list for every NotificationContentChanged
 * value, keyed by its ordinal. Registering a listener through the share object adds it to that
 * list and enables the observer stored under the same ordinal. Unregistering disables that
 * observer once the list is empty. Observers call dispatchContentChanged from their worker
 * threads, and each listener of that type then gets onContentChanged.
 */
package com.vallevel.service.observer;

import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataObserversManager extends BAbstractObserversManager
{
	public static final String OBSERVERS_SHARE_OBJECT = "DataObserversManagerShareObject";

	private static final String TAG = "DataObserversManager - ";
	/**
	 * The && false makes this always false. The debug logs here, and in BAbstractContentObserver
	 * and its subclasses, which read this flag, never print.
	 */
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	@Override
	public void onCreate(IServiceManager a_serviceManager, ServiceParserConfig.TServiceParameters a_serviceParameters,
			Map<String, ShareObject> a_sharedObjectMap)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate");

		super.onCreate(a_serviceManager, a_serviceParameters, a_sharedObjectMap);

		_observersManagerShareObject = new DataObserversManagerShareObject(this, OBSERVERS_SHARE_OBJECT, this);

		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "createListenersList");
		// Keys are enum ordinals, the key that registration, unregistration and dispatch all use.
		// Reordering the NotificationContentChanged constants changes every key.
		_listeners = new ConcurrentHashMap<Integer, ArrayList<BAbstractObserversManager.INotificationListener>>();

		NotificationContentChanged[] events = NotificationContentChanged.values();
		
		for (NotificationContentChanged event : events)
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "createListenersList - Create list of listeners for contentChanged="+event.toString());
			_listeners.put(event.ordinal(), new ArrayList<BAbstractObserversManager.INotificationListener>());
		}
	}

	@Override
	public boolean backGroundRequired()
	{
		boolean result = false;
		// Background work is needed while any observer is enabled. The loop stops at the first
		// enabled one; null entries, or a null map, count as not needed.
		if (_observers != null)
		{
			Collection<BAbstractObserversManager.INotificationObserver> collection = _observers.values();
			Iterator<BAbstractObserversManager.INotificationObserver> iterator = collection.iterator();
			BAbstractObserversManager.INotificationObserver contentObserver;
			while (iterator.hasNext())
			{
				contentObserver = iterator.next();
				if ((contentObserver != null) && contentObserver.isEnabled())
				{
					result = true;
					break;
				}
			}
		}
		if (result && LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"backGroundRequired "+result);
		return result;
	}

	/**
	 * @param a_type
	 */
	public final void dispatchContentChanged(NotificationContentChanged a_type, Uri a_uri, Object a_object)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - a_Type=" + a_type);

		if (a_type != null)
		{
			// Listeners receive only the type; a_uri and a_object are not forwarded.
			ArrayList<BAbstractObserversManager.INotificationListener> listenersList = _listeners.get(a_type.ordinal());
			if (listenersList != null)
			{
				Iterator<BAbstractObserversManager.INotificationListener> iterator = listenersList.iterator();
				IContentChangedNotificationListener notificationListener;
				while (iterator.hasNext())
				{
					// Every listener in a content-type list must implement
					// IContentChangedNotificationListener, or this cast throws ClassCastException.
					// When called from BAbstractContentObserver's thread, that exception is caught
					// and logged there.
					notificationListener = (IContentChangedNotificationListener)iterator.next();
					if (LOCAL_DEBUG)Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - Send notification to listener "+notificationListener.getClass().getName());
					notificationListener.onContentChanged(a_type);
				}
			}
		}
		else
		{
			Log.e(CoreConfig.logTag, TAG + "onContentChangedNotification - INVALID type");
		}
	}

	public static class DataObserversManagerShareObject
	extends BAbstractObserversManager.BObserversManagerShareObject
	{
		final DataObserversManager dataObserversManager;

		public DataObserversManagerShareObject(DataObserversManager manager,
				String a_sObjectName, Object a_receiver) {
			super(manager,a_sObjectName, a_receiver);
			dataObserversManager =manager;
		}

		final public void registerContentListener(
				NotificationContentChanged a_type,
				BAbstractObserversManager.INotificationListener a_listener)
		{
			if (DataObserversManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "DataObserversManager - registerListener");
			// a_type must not be null, since its ordinal is taken first. The listener is added
			// before the observer is enabled, and enable(true) on an already enabled
			// BAbstractContentObserver changes nothing.
			super.registerListener(a_type.ordinal(), a_listener);
			BAbstractObserversManager.INotificationObserver contentObserver = dataObserversManager.getObserver(a_type.ordinal());
			if (contentObserver != null)
			{
				contentObserver.enable(true);
			}
			else
			{
				if (CoreConfig.DEBUG) Log.w(CoreConfig.logTag, "DataObserversManager - registerListener contentObserver NULL");
			}
		}

		final public void unregisterContentListener(
				NotificationContentChanged a_type,
				BAbstractObserversManager.INotificationListener a_listener)
		{
			if (DataObserversManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "DataObserversManager - unregisterListener");
			super.unregisterListener(a_type.ordinal(), a_listener);

			BAbstractObserversManager.INotificationObserver contentObserver = dataObserversManager.getObserver(a_type.ordinal());
			if (contentObserver != null)
			{
				// The observer is disabled only once no listener of this type is left; enable(true)
				// keeps an enabled observer as it is.
				contentObserver.enable(!dataObserversManager._listeners.get(a_type.ordinal()).isEmpty());
			}
			else
			{
				if (CoreConfig.DEBUG) Log.w(CoreConfig.logTag, "DataObserversManager - unregisterListener contentObserver NULL");				
			}
		}
	}

	public interface IContentChangedNotificationListener extends BAbstractObserversManager.INotificationListener
	{
		public void onContentChanged(NotificationContentChanged a_type);
	}

	/**
	 * Declaration order fixes the ordinals used as listener-map keys.
	 */
	public enum NotificationContentChanged
	{
		CONTACT, EVENT, SMS, CALLLOG, MEDIA, SYNC_ACCOUNT, MMS  
	}
}
