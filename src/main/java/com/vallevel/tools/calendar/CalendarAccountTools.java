/*
 * Declares an empty public class with no fields or methods.
 */
package com.vallevel.tools.calendar;

public class CalendarAccountTools {



}
