/*
 * Keeps one ScheduleController per registered listener and hands reminder alarms out to them.
 * onCreate builds the listener-to-controller map and the ScheduleShareObject. Other components
 * register or unregister listeners through that share object, which creates, starts and stops
 * controllers in the manager's map. When a COMMAND_REMINDER_ALARM command arrives through
 * onNewCommand, every controller in the map receives the intent. onDestroy drops the map, the
 * share object and the context, and after that every registration call only logs an error.
 */
package com.vallevel.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ScheduleManager extends BAbstractServiceComponent
{
	public static final String NAME = "ScheduleManager";
	public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";
	
	public static final String COMMAND_REMINDER_ALARM = "service.sync.ScheduleManager.COMMAND_REMINDER_ALARM";
	
	private static final String TAG = NAME + " - ";
	final static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

	private boolean _bStarted = false;
	
	/**
	 * Maps each listener to the controller created for it. A listener appears at most once because
	 * registration skips keys already present. The map is created in onCreate and set to null in
	 * onDestroy, so each share-object method checks it for null first.
	 */
	Map<ScheduleController.IScheduleListener, ScheduleController> _scheduleControllerList  = null;
	
	/**
	 * Application context passed to each new controller's init; it is null after onDestroy.
	 */
	Context _context;
	
	private ScheduleShareObject _scheduleShareObject;

	/*
	 *=============================================================
	 * IServiceComponent
	 *=============================================================
	 */
	@Override
	public void onCreate(IServiceManager a_serviceManager,
			ServiceParserConfig.TServiceParameters a_serviceParameters,
			Map<String, ShareObject> a_sharedObjectMap) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"onCreate");
				
		_context	= a_serviceManager.getContext();
		
		_scheduleControllerList = new HashMap<ScheduleController.IScheduleListener, ScheduleController>();		
		
		// The manager is passed twice: as owner, so the share object can reach the map and
		// context, and as the receiver given to ShareObject.
		_scheduleShareObject = new ScheduleShareObject(this, SCHEDULE_SHARE_OBJECT, this);
	}

	@Override
	public void onStart(Bundle a_extras) {
		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"onStart");		
		_bStarted = true;	
	}

	@Override
	public void onDestroy() {
		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"onDestroy");
		_bStarted = false;

		_scheduleControllerList	= null;
		_scheduleShareObject	= null;
		_context				= null;
	}

	@Override
	public boolean isStarted() {
		return _bStarted;
	}

	@Override
	public boolean backGroundRequired() {
		return false;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public ShareObject getShareObject() {
		return _scheduleShareObject;
	}

	@Override
	public Object onBind(Intent a_intent) {
		return null;
	}

	@Override
	public void onNewCommand(Intent a_intent) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"onNewCommand");

		
		// The command name travels in the intent extra "com.vallevel.service.command". Commands
		// other than COMMAND_REMINDER_ALARM are ignored.
		String action = a_intent.getStringExtra("com.vallevel.service.command");
		
		if (action.equalsIgnoreCase(COMMAND_REMINDER_ALARM))
		{
			if (CoreConfig.DEBUG)Log.d(CoreConfig.logTag, TAG+"==========> COMMAND_REMINDER_ALARM <==========");
			// Every registered controller is handed the same intent. With no registrations the
			// alarm does nothing.
			if (_scheduleControllerList!= null)
			{
				Set entryList = _scheduleControllerList.entrySet();
                Iterator it = entryList.iterator();
                Entry entry;
                while (it.hasNext())
				{
                	entry = (Entry) it.next();
                	ScheduleController alarmController = (ScheduleController)entry.getValue();
                	alarmController.onReminderAlarm(a_intent);
				}
			}
		}
	}

	/**
	 * Scheduling operations the share object offers. The listener is the key under which its
	 * controller is stored and later found again for unregistering.
	 */
	public interface IScheduleListenerRegister {
		void unregisterScheduleListener(ScheduleController.IScheduleListener a_iScheduleListener);
		void registerScheduleListener(ScheduleController.IScheduleListener a_iScheduleListener, long a_triggerTimeMillis, long a_intervalMillis);
		void registerScheduleListenerWithParams(ScheduleController.IScheduleListener a_iScheduleListener, long a_triggerTimeMillis, long a_intervalMillis,int a_startHour,int a_startMinute);
	}

	/**
	 * Registration front end published to other components. It works directly on its manager's map
	 * and context, so it only has effect between the manager's onCreate and onDestroy.
	 */
	static class ScheduleShareObject extends ShareObject implements IScheduleListenerRegister
	{
		final ScheduleManager manager;

		public ScheduleShareObject(ScheduleManager a_manager, String a_sObjectName, Object a_receiver) {
			super(a_sObjectName, a_receiver);
			manager = a_manager;
		}


		/*
		 *=============================================================
		 * IScheduleListenerRegister
		 *=============================================================
		 */
		@Override
		final public void registerScheduleListenerWithParams(ScheduleController.IScheduleListener a_iScheduleListener, long a_triggerTimeMillis, long a_intervalMillis, int a_startHour, int a_startMinute) {
			if (ScheduleManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "ScheduleManager - registerScheduleListener");

			if (manager._scheduleControllerList != null)
			{
				if (a_iScheduleListener != null)
				{
					// A listener already in the map keeps its first controller and schedule. The
					// new trigger time, interval, hour and minute are dropped, and only an info
					// line is logged.
					if (!manager._scheduleControllerList.containsKey(a_iScheduleListener)) 
					{
						// The controller is initialized with the context, bound to the listener,
						// scheduled and enabled before it is stored, so every stored controller is
						// already enabled.
						ScheduleController forListener = new ScheduleController();
						forListener.init(manager._context);
						forListener.setListener(a_iScheduleListener);
						forListener.schedule(a_triggerTimeMillis,a_intervalMillis, a_startHour,a_startMinute);
						forListener.enableSchedule(true);

						manager._scheduleControllerList.put(a_iScheduleListener, forListener);
					}
					else
					{
						if (CoreConfig.DEBUG) Log.i(CoreConfig.logTag, "ScheduleManager - registerScheduleListener a_IScheduleListener already registered");
					}
				}
				else
				{
					Log.e(CoreConfig.logTag, "ScheduleManager - registerScheduleListener FAILED listener null");            	
				}
			}
			else
			{
				Log.e(CoreConfig.logTag, "ScheduleManager - registerScheduleListener FAILED mBatteryEventListenerList null");
			}						
		}

		@Override
		final public void registerScheduleListener(ScheduleController.IScheduleListener a_iScheduleListener, long a_triggerTimeMillis, long a_intervalMillis)
		{
			if (ScheduleManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "ScheduleManager - registerScheduleListener");

			if (manager._scheduleControllerList != null) 
			{
				if (a_iScheduleListener != null)
				{
					if (!manager._scheduleControllerList.containsKey(a_iScheduleListener)) 
					{
						ScheduleController forListener = new ScheduleController();
						forListener.init(manager._context);
						forListener.setListener(a_iScheduleListener);
						// This variant passes an interval of 0 and -1 for both start hour and
						// minute, so a_intervalMillis does not reach the controller.
						forListener.schedule(a_triggerTimeMillis, 0L, -1, -1);
						forListener.enableSchedule(true);

						manager._scheduleControllerList.put(a_iScheduleListener, forListener);
					}
					else
					{
						if (CoreConfig.DEBUG) Log.i(CoreConfig.logTag, "ScheduleManager - registerScheduleListener a_IScheduleListener already registered");
					}
				}
				else
				{
					Log.e(CoreConfig.logTag, "ScheduleManager - registerScheduleListener FAILED listener null");            	
				}
			}
			else
			{
				Log.e(CoreConfig.logTag, "ScheduleManager - registerScheduleListener FAILED mBatteryEventListenerList null");
			}						
		}

		@Override
		final public void unregisterScheduleListener(ScheduleController.IScheduleListener a_iScheduleListener)
		{
			if (ScheduleManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "ScheduleManager - registerScheduleListener");

			if (manager._scheduleControllerList != null) {
				if (a_iScheduleListener != null) {
					ScheduleController forListener = manager._scheduleControllerList.get(a_iScheduleListener);
					if (forListener != null) {
						// The schedule is disabled before the entry is removed, because after
						// removal the manager no longer holds the controller. For an unknown
						// listener, the remove below finds no key and changes nothing.
						forListener.enableSchedule(false);
					}
					manager._scheduleControllerList.remove(a_iScheduleListener);
				}
				else // a_iScheduleListener == null
				{
					// A null listener removes every registration at once.
					manager._scheduleControllerList.clear();
				}
			} else { // _scheduleControllerList == null
				Log.e(CoreConfig.logTag, "ScheduleManager - registerScheduleListener FAILED mBatteryEventListenerList null");
			}
		}
	};
}
