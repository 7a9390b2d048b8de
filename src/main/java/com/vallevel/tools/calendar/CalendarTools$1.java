/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.vallevel.tools.calendar;

class CalendarTools$1 {}
