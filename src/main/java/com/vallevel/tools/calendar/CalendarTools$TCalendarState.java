package com.vallevel.tools.calendar;

/**
 * Declares no fields or methods.
 */
public class CalendarTools$TCalendarState {
}
