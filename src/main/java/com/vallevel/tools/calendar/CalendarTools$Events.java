package com.vallevel.tools.calendar;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

/**
 * Events table, extended by Instances.
 */
public class CalendarTools$Events extends CalendarTools$CalendarTable {
  private static Uri uri = CalendarTools.apiLevel < 14 ? buildUri("events") : Events.CONTENT_URI;

  public static Uri getUri() {
    if (CoreConfig.verbose) {
      SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
    }
    return uri;
  }

  public static final String originalIdColumn = CalendarTools.apiLevel < 14 ? "originalEvent" : Events.ORIGINAL_ID;

  /**
   * A null account filters by calendar_id alone. Otherwise the account decides, with owner-level
   * access required.
   */
  public static String buildSelection(final ContactAccount a_contactAccount, final long a_calendarId, final boolean a_noPhoneContacts) {
    String _extraFilter = "";

    if (a_contactAccount == null) {
      _extraFilter = "calendar_id="+a_calendarId;
    }
    else {
      _extraFilter = "account_name "+(TextUtils.isEmpty(a_contactAccount.getName()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_contactAccount.getName()))+""
          +" AND account_type"+" "+(TextUtils.isEmpty(a_contactAccount.getType()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_contactAccount.getType()))
          +" AND "+CalendarTools$Calendars.accessLevelColumn+">= "+String.valueOf(CalendarTools$Calendars.minAccessLevel);
    }

    // Below API 8 only the contact filter applies, and only without an account. Deleted rows and
    // rows with an original event are kept.
    if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.FROYO) {
      if (a_noPhoneContacts&&(a_contactAccount == null)) {
        _extraFilter = "calendar_id="+a_calendarId+" AND contact_data_id IS NULL";
      }
    }
    else {
      // Drops deleted events and rows that carry an original event id. With API 16, a null
      // account, id 3 and no phone contacts, this gives: calendar_id=3 AND deleted<>1 AND
      // original_id IS NULL, followed by the ownerAccount test.
      _extraFilter += " AND deleted<>1 AND "+originalIdColumn+" IS NULL";
      if (a_noPhoneContacts) {
        if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          _extraFilter += " AND contact_data_id IS NULL";
        }
        else {
          // From API 14, contact-derived events are excluded by this fixed owner account instead
          // of by contact_data_id.
          _extraFilter += " AND ownerAccount<>\"#contacts@group.v.calendar.google.com\"";
        }
      }
    }
    return _extraFilter;
  }

  /**
   * The column order is fixed, and readers use indexes.
   */
  public static final String[] projection = new String[]{Events._ID, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
      Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.DURATION,
      Events.RRULE, Events.EXRULE, Events.RDATE, Events.EXDATE,
      Events.HAS_ALARM, Events.CALENDAR_ID, Events.HAS_ATTENDEE_DATA,
      Events.SYNC_DATA1, Events.SYNC_DATA2, Events.SYNC_DATA5, Events.IS_ORGANIZER, Events.STATUS};

  /**
   * Any value other than tentative or confirmed, unknown ones included, yields CANCELED.
   */
  public static String statusToString(final int a_status) {
    String status = "CANCELED";
    switch (a_status) {
      case Events.STATUS_TENTATIVE: status = "TENTATIVE"; break;
      case Events.STATUS_CONFIRMED: status = "CONFIRMED"; break;
    }
    return status;
  }
}
