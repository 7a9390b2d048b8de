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

/**
 * Keeps one listener list per content type, keyed by the enum ordinal, and dispatches changes to
 * those lists.
 */
public class DataObserversManager extends BAbstractObserversManager
{
	public static final String OBSERVERS_SHARE_OBJECT = "DataObserversManagerShareObject";

	private static final String TAG = "DataObserversManager - ";
	/**
	 * Always false, since it is ANDed with false, so the LOCAL_DEBUG logging in the observer
	 * package is compiled out.
	 */
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	@Override
	public void onCreate(IServiceManager a_serviceManager, ServiceParserConfig.TServiceParameters a_serviceParameters,
			Map<String, ShareObject> a_sharedObjectMap)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCreate");

		super.onCreate(a_serviceManager, a_serviceParameters, a_sharedObjectMap);

		_observersManagerShareObject = new DataObserversManager$DataObserversManagerShareObject(this, OBSERVERS_SHARE_OBJECT, this);

		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "createListenersList");
		_listeners = new ConcurrentHashMap<Integer, ArrayList<BAbstractObserversManager.INotificationListener>>();

		DataObserversManager$NotificationContentChanged[] events = DataObserversManager$NotificationContentChanged.values();
		
		for (DataObserversManager$NotificationContentChanged event : events)
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "createListenersList - Create list of listeners for contentChanged="+event.toString());
			// Every enum value gets a list up front, so lookups by ordinal never return null after
			// onCreate.
			_listeners.put(event.ordinal(), new ArrayList<BAbstractObserversManager.INotificationListener>());
		}
	}

	@Override
	public boolean backGroundRequired()
	{
		boolean result = false;
		// The background is required as long as any observer is enabled, meaning it still has
		// content URIs registered.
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
	public final void dispatchContentChanged(DataObserversManager$NotificationContentChanged a_type, Uri a_uri, Object a_object)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - a_Type=" + a_type);

		if (a_type != null)
		{
			// Each listener in this list must implement IContentChangedNotificationListener;
			// otherwise the cast below throws.
			ArrayList<BAbstractObserversManager.INotificationListener> listenersList = _listeners.get(a_type.ordinal());
			if (listenersList != null)
			{
				Iterator<BAbstractObserversManager.INotificationListener> iterator = listenersList.iterator();
				DataObserversManager$IContentChangedNotificationListener notificationListener;
				while (iterator.hasNext())
				{
					notificationListener = (DataObserversManager$IContentChangedNotificationListener)iterator.next();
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
}
