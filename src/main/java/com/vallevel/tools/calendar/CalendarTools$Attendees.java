package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract.Attendees;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

/**
 * Attendees table. The URI is fixed once, at class load, from apiLevel.
 */
public class CalendarTools$Attendees extends CalendarTools$CalendarTable {
  private static Uri uri = CalendarTools.apiLevel < 14 ? buildUri("attendees") : Attendees.CONTENT_URI;
  /**
   * Both branches of each ternary pick the same constant, so the column order is always id, event
   * id, email, name, relationship, status, type. Cursor readers depend on this order.
   */
  public static final String[] projection = new String[] {Attendees._ID, Attendees.EVENT_ID, Attendees.ATTENDEE_EMAIL,
          CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Attendees.ATTENDEE_NAME : Attendees.ATTENDEE_NAME,
          CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Attendees.ATTENDEE_RELATIONSHIP : Attendees.ATTENDEE_RELATIONSHIP,
          CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Attendees.ATTENDEE_STATUS : Attendees.ATTENDEE_STATUS,
          CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Attendees.ATTENDEE_TYPE : Attendees.ATTENDEE_TYPE};

  public static Uri getUri() {
    if (CoreConfig.verbose) {
      SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
    }
    return uri;
  }
}
