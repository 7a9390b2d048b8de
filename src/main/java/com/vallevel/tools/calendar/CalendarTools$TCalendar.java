package com.vallevel.tools.calendar;

import android.content.Context;

import com.vallevel.tools.SharedPreferencesManager;

/**
 * Holds the stored calendar selection. An id of -1 means none.
 */
public class CalendarTools$TCalendar {

    long id = -1;
    String name = null;
    String owner = null;
    String accountName = null;
    String accountType = null;

    /**
     * Never returns null. Absent values come back as -1 and null.
     */
    static CalendarTools$TCalendar loadFromPrefs(Context a_context) {
        SharedPreferencesManager prefsManager = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
        long calendarId = prefsManager.getLong("CalendarId", -1L);
        String calendarName = prefsManager.getString("CalendarName", null);
        String calendarOwner = prefsManager.getString("CalendarOwner", null);
        String calendarAccountName = prefsManager.getString("CalendarAccountName", null);
        String calendarAccountType = prefsManager.getString("CalendarAccountType", null);
        return new CalendarTools$TCalendar(calendarId, calendarName, calendarOwner, calendarAccountName, calendarAccountType);
    }

    // a null calendar clears the stored selection
    static void saveToPrefs(Context a_context, CalendarTools$TCalendar a_calendar) {
        SharedPreferencesManager prefsManager = new SharedPreferencesManager(a_context, "syncmanagerprefsfile");
        prefsManager.putLong("CalendarId", a_calendar == null ? -1L : a_calendar.id);
        prefsManager.putString("CalendarName", a_calendar == null ? null : a_calendar.name);
        prefsManager.putString("CalendarOwner", a_calendar == null ? null : a_calendar.owner);
        prefsManager.putString("CalendarAccountName", a_calendar == null ? null : a_calendar.accountName);
        prefsManager.putString("CalendarAccountType", a_calendar != null ? a_calendar.accountType : null);
        prefsManager.commit();
    }

    CalendarTools$TCalendar(long a_id, String a_name, String a_owner, String a_accountName, String a_accountType) {
        this.id = a_id;
        this.name = a_name;
        this.owner = a_owner;
        this.accountName = a_accountName;
        this.accountType = a_accountType;
    }

    /**
     * Leaves the account name and type null, so saving this calendar clears the stored account.
     */
    public CalendarTools$TCalendar(long a_id, String a_name, String a_owner) {
        this(a_id, a_name, a_owner, null, null);
    }

    @Override
    public String toString() {
        // The account fields are not included.
        return "" + this.id + ", " + this.name + ", " + this.owner;
    }

    /**
     * Compares only name and owner, not id or account. This object's name and owner must be
     * non-null; null values in the argument give false.
     */
    public final boolean matches(CalendarTools$TCalendar a_calendar) {
        return this.name.equals(a_calendar.name) && this.owner.equals(a_calendar.owner);
    }
}
