package com.vallevel.service.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ShareObject;

/**
 * Registration front end for ScheduleManager. It works on the manager's map, so every call fails
 * with a log line after onDestroy.
 */
class ScheduleManager$ScheduleShareObject extends ShareObject implements ScheduleManager$IScheduleListenerRegister
{
	final ScheduleManager manager;

	public ScheduleManager$ScheduleShareObject(ScheduleManager manager2, String a_sObjectName, Object a_receiver) {
		super(a_sObjectName, a_receiver);
		manager = manager2;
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
				// A second registration of the same listener is ignored, so new trigger or
				// interval values take effect only after unregistering first.
				if (!manager._scheduleControllerList.containsKey(a_iScheduleListener)) 
				{
					ScheduleController forListener = new ScheduleController();
					forListener.init(manager._context);
					forListener.setListener(a_iScheduleListener);
					// The schedule is configured before it is enabled, and the controller is
					// stored only after both calls return.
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
					// The caller's interval is not used: an interval of 0 with hour and minute -1
					// is passed.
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
				// The schedule is disabled before removal so that a removed controller stops
				// triggering.
				ScheduleController forListener = manager._scheduleControllerList.get(a_iScheduleListener);
				if (forListener != null) {
					forListener.enableSchedule(false);
				}
				manager._scheduleControllerList.remove(a_iScheduleListener);
			}
			else // a_iScheduleListener == null
			{
				// A null listener clears every entry without calling enableSchedule(false) on the
				// removed controllers.
				manager._scheduleControllerList.clear();
			}
		} else { // _scheduleControllerList == null
			Log.e(CoreConfig.logTag, "ScheduleManager - registerScheduleListener FAILED mBatteryEventListenerList null");
		}
	}
};
