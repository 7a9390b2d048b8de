package com.vallevel.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One alarm of ScheduleManager: the alarm is broadcast as
 * "&lt;package&gt;.service.sync.ScheduleManager.reminderalarm", which the boot observer forwards to the
 * ScheduleManager; each controller then tells its listener when the alarm is its own.
 */
public class ScheduleController
{
	private static final String TAG = "ScheduleController - ";
	private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	static final String ACTION_REMINDER_ALARM = "service.sync.ScheduleManager.reminderalarm";
	static final String EXTRA_CONTROLLER_ID = "schedulecontrollerid";

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	/**
	 * Told when its alarm goes off.
	 */
	public static interface IScheduleListener
	{
		public void onAlarm(Context context);
	}

	private final int _id = NEXT_ID.getAndIncrement();
	private Context _context;
	private IScheduleListener _listener;
	private long _triggerTimeMillis = -1;
	private long _intervalMillis;
	private int _startHour = -1;
	private int _startMinute = -1;
	private boolean _enabled;

	public void init(Context a_Context)
	{
		_context = a_Context;
	}

	public void setListener(IScheduleListener a_Listener)
	{
		_listener = a_Listener;
	}

	/**
	 * a_TriggerTimeMillis is a wall-clock time (-1: none). With no trigger time but an hour and a
	 * minute, the alarm goes off at the next such time of day. a_IntervalMillis repeats it (0: once).
	 */
	public void schedule(long a_TriggerTimeMillis, long a_IntervalMillis, int a_StartHour, int a_StartMinute)
	{
		_triggerTimeMillis = a_TriggerTimeMillis;
		_intervalMillis = a_IntervalMillis;
		_startHour = a_StartHour;
		_startMinute = a_StartMinute;
		if (_enabled)
			setAlarm();
	}

	public void enableSchedule(boolean a_Enable)
	{
		_enabled = a_Enable;
		if (a_Enable)
			setAlarm();
		else
			cancelAlarm();
	}

	/**
	 * Called with each reminder alarm; acts only on its own.
	 */
	public void onReminderAlarm(Intent a_Intent)
	{
		if (a_Intent == null || a_Intent.getIntExtra(EXTRA_CONTROLLER_ID, -1) != _id || !_enabled)
			return;
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onReminderAlarm " + _id);
		if (_intervalMillis > 0)
		{
			_triggerTimeMillis = System.currentTimeMillis() + _intervalMillis;
			setAlarm();
		}
		else
		{
			_triggerTimeMillis = -1;
		}
		if (_listener != null)
			_listener.onAlarm(_context);
	}

	private long nextTime()
	{
		if (_triggerTimeMillis > 0)
			return _triggerTimeMillis;
		if (_startHour >= 0 && _startMinute >= 0)
		{
			Calendar next = Calendar.getInstance();
			next.set(Calendar.HOUR_OF_DAY, _startHour);
			next.set(Calendar.MINUTE, _startMinute);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			if (next.getTimeInMillis() <= System.currentTimeMillis())
				next.add(Calendar.DAY_OF_YEAR, 1);
			return next.getTimeInMillis();
		}
		return -1;
	}

	private PendingIntent pendingIntent()
	{
		Intent intent = new Intent(DeviceServiceApi.getAction(_context, ACTION_REMINDER_ALARM));
		intent.setPackage(_context.getPackageName());
		intent.putExtra(EXTRA_CONTROLLER_ID, _id);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(_context, _id, intent, flags);
	}

	private void setAlarm()
	{
		if (_context == null)
			return;
		long time = nextTime();
		if (time <= 0)
			return;
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent());
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "alarm " + _id + " set at " + time);
	}

	private void cancelAlarm()
	{
		if (_context == null)
			return;
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent());
	}
}
