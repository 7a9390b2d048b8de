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

/**
 * Service component that owns one ScheduleController per registered listener and fans reminder
 * alarms out to them.
 */
public class ScheduleManager extends BAbstractServiceComponent
{
	public static final String NAME = "ScheduleManager";
	public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";
	
	public static final String COMMAND_REMINDER_ALARM = "service.sync.ScheduleManager.COMMAND_REMINDER_ALARM";
	
	private static final String TAG = NAME + " - ";
	final static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

	private boolean _bStarted = false;
	
	/**
	 * Keyed by listener, so a listener has at most one controller. Null before onCreate and after
	 * onDestroy; the share object checks for that.
	 */
	Map<ScheduleController.IScheduleListener, ScheduleController> _scheduleControllerList  = null;
	
	Context _context;
	
	private ScheduleManager$ScheduleShareObject _scheduleShareObject;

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
		
		// The share object is the only way other components register listeners, and it reads this
		// manager's map and context directly.
		_scheduleShareObject = new ScheduleManager$ScheduleShareObject(this, SCHEDULE_SHARE_OBJECT, this);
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

		// Dropping the map does not disable the controllers' schedules; only
		// unregisterScheduleListener calls enableSchedule(false).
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

		
		// Only COMMAND_REMINDER_ALARM is handled; any other command is ignored. A missing extra
		// gives a null action and throws here.
		String action = a_intent.getStringExtra("com.vallevel.service.command");
		
		if (action.equalsIgnoreCase(COMMAND_REMINDER_ALARM))
		{
			if (CoreConfig.DEBUG)Log.d(CoreConfig.logTag, TAG+"==========> COMMAND_REMINDER_ALARM <==========");
			if (_scheduleControllerList!= null)
			{
				// Every registered controller receives the same alarm intent; each controller
				// decides whether the alarm concerns it.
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

}
