package com.vallevel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that is in charge of the some application Observers.
 */
public abstract class BAbstractObserversManager extends BAbstractServiceComponent
{
	
	private final static String TAG = "BAbstractObserversManager - ";
	static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	
	private final static String LISTENERS_ENTRY = "listeners";
	
	/**
	 * All observers that have been created.
	 */
	protected Hashtable<Integer, INotificationObserver> _observers;

	/**
	 * Listener lists are keyed by notification type; the map is concurrent but each ArrayList
	 * inside it is not, so adding to or removing from a list during iteration elsewhere is not
	 * guarded.
	 */
	public ConcurrentHashMap<Integer,ArrayList<INotificationListener>> _listeners;
	
	protected Context _context;
	protected BObserversManagerShareObject _observersManagerShareObject;
	
	public static interface INotificationObserver
	{
		public void setManager(BAbstractObserversManager manager);
		public void onCreate(Context context, Map<String, String> params);
		public void onDestroy();
		public void onNewCommand(Intent intent);
		public void enable(boolean enable);
		public boolean isEnabled();
	}
	
	/**
	 * Tag interface used to link an interface to all notification.
	 */
	public static interface INotificationListener
	{ }
	
	public static abstract class BObserversManagerShareObject extends ShareObject
	{
		/**
		 * The manager whose _listeners map this share object registers into.
		 */
		final BAbstractObserversManager manager;
		
		public BObserversManagerShareObject(BAbstractObserversManager manager, String objectName, Object object)
		{
			super(objectName, object);
			this.manager = manager;
		}

		/**
		 * Register the listener with the specific type.
		 * 
		 * @param a_Type type of the notification.
		 * @param a_Listener listener to add for that type.
		 */
		protected final void registerListener(int a_Type, INotificationListener a_Listener)
		{
			if (a_Listener == null)
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG + "registerListener - Can not register because listener is null.");
				return;
			}
	
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "registerListener - register listener name='" + a_Listener.getClass().getName() + "' on type=" + a_Type);
	
			// Get listener list.
			ArrayList<INotificationListener> listeners = manager._listeners.get(a_Type);
			// Only a type that already has a list in _listeners can take listeners; with no list
			// for a_Type the call does nothing, since no list is ever created here.
			if (listeners != null)
			{
				// If listener already registered, do nothing.
				if (listeners.contains(a_Listener))
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "addListener - listener '" + a_Listener.getClass().getName() + "' already registered on a_Type=" + a_Type);
				}
				else
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "addListener - register listener '" + a_Listener.getClass().getName() + "' on a_Type=" + a_Type);
	
					// Add the listener.
					listeners.add(a_Listener);
				}
			}
		}

		/**
		 * Unregister the listener with the specific a_Type.
		 * 
		 * @param a_Type type of the notification.
		 * @param a_Listener listener to remove for that type.
		 */
		protected final void unregisterListener(int a_Type, INotificationListener a_Listener)
		{
			if (a_Listener == null)
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG + "unregisterListener - Can not register because listener is null.");
				return;
			}
			
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "unregisterListener - register listener name='" + a_Listener.getClass().getName() + "' on type=" + a_Type);
			
			// Get listener list.
			ArrayList<INotificationListener> listeners = manager._listeners.get(a_Type);
			// With no list for a_Type there is nothing to remove and the call does nothing.
			if (listeners != null)
			{
				// Only a registered listener can be removed.
				if (listeners.contains(a_Listener))
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "removeListener - remove listener '" + a_Listener.getClass().getName() + "' on a_Type=" + a_Type);
	
					// Remove the listener.
					listeners.remove(a_Listener);
				}
				else
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "removeListener - can not remove listener '" + a_Listener.getClass().getName() + "' because it is not registered on a_Type=" + a_Type);
				}
			}
		}
	}

	/**
	 * Manager start, creates the observers listed under
	 * the listeners entry of the parameters.
	 */
	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> shareObjectsList)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onCreate");
		super.onCreate(serviceManager, parameters, shareObjectsList);
		
		_context = serviceManager.getContext();
		// Observers are rebuilt from the parameters each time onCreate runs.
		_observers = new Hashtable<>();
		
		Map<String, Map<String, String>> ObservableList = parameters.getParametersList(LISTENERS_ENTRY);
		Map.Entry<String, Map<String, String>> observable = null;
		
		if(ObservableList != null && !ObservableList.isEmpty())
		{
			// Browse all Observers to start them.
			for(Iterator<Map.Entry<String, Map<String, String>>> iter = ObservableList.entrySet().iterator() ; iter.hasNext() ; )
			{
				observable = iter.next();
				
				// Get parameters to launch the observer.
				Map<String, String> observableParameters = observable.getValue();
				String classname = observableParameters.get("value");
				String nType = observableParameters.get("type");
				
				if(LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG + "createObservers - class name=" + classname);
				if(classname != null)
				{
					try
					{
						// The class must have a public no-argument constructor and implement
						// INotificationObserver, otherwise the cast throws ClassCastException,
						// which is not caught here.
						INotificationObserver observer = (INotificationObserver)Class.forName(classname).newInstance();
						if(observer != null)
						{
							// Start Observer and add it to the Observer list.
							observer.onCreate(_context, observableParameters);
							observer.setManager(this);
							if(LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG + "createObservers - add observer for class name=" + classname + " type " + nType);
							// An observer with no type is still created and started but is not
							// kept, so onDestroy will never reach it; a non-numeric type makes
							// Integer.valueOf throw NumberFormatException.
							if(!TextUtils.isEmpty(nType))
								_observers.put(Integer.valueOf(nType), observer);
							else
								Log.e(CoreConfig.logTag, TAG + "createObservers - add observer invalid parameter");
						}
						else if(CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, TAG + "createObservers - Can not instanciate observer with class name='" + classname + "'");
						}
					}
					catch (InstantiationException e)
					{
						Log.e(CoreConfig.logTag, TAG + "createObservers - InstantiationException: " + e);
					}
					catch (IllegalAccessException e)
					{
						Log.e(CoreConfig.logTag, TAG + "createObservers - IllegalAccessException: " + e);
					}
					catch (ClassNotFoundException e)
					{
						Log.e(CoreConfig.logTag, TAG + "createObservers - The class '" + classname + "' is not found: " + e);
					}
				}
				else if(CoreConfig.DEBUG)
					Log.d(CoreConfig.logTag, TAG + "createObservers - Can not found a classname in values.");
			}
		}
		else
		{
			Log.e(CoreConfig.logTag, TAG + "createObservers - No listener defined in config file.");
		}
	}

	/**
	 * Manager destroy, destroys all created observers.
	 */
	@Override
	public void onDestroy()
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onDestroy");
		
		INotificationObserver observer = null;
		
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "destroyObservers");
		
		// Browse Observers to destroyed them.
		Iterator<INotificationObserver> observers = _observers.values().iterator();
		while(observers.hasNext())
		{
			observer = observers.next();
			if(observer != null)
			{
				// Destroy Observer.
				observer.onDestroy();
			}
		}
		_observers.clear();
	}

	/**
	 * Manager started, callback.
	 */
	@Override
	public void onStart(Bundle parameters)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onUpgrade");
		// Do nothing.
	}
	
	/**
	 * Get observer for specific type.
	 * 
	 * @param a_Type type of an observer.
	 * @return observer for this type or null if not exists.
	 */
	public final INotificationObserver getObserver(int a_Type)
	{
		// Returns null for a type with no observer, and the int is boxed to match the Integer
		// keys.
		return _observers.get(a_Type);
	}

	@Override
	public ShareObject getShareObject() 
	{
		// Stays null unless a subclass assigns it.
		return _observersManagerShareObject;
	}

}
