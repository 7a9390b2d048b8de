package com.vallevel.service.impl;

/**
 * Registration API exposed through the schedule share object. Each listener gets at most one
 * schedule.
 */
public interface ScheduleManager$IScheduleListenerRegister {
	void unregisterScheduleListener(ScheduleController.IScheduleListener a_iScheduleListener);
	/**
	 * One-shot form: the interval is ignored and the start hour and minute are passed as -1.
	 */
	void registerScheduleListener(ScheduleController.IScheduleListener a_iScheduleListener, long a_triggerTimeMillis, long a_intervalMillis);
	void registerScheduleListenerWithParams(ScheduleController.IScheduleListener a_iScheduleListener, long a_triggerTimeMillis, long a_intervalMillis,int a_startHour,int a_startMinute);
}
