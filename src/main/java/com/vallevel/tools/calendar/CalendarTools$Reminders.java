package com.vallevel.tools.calendar;

import android.net.Uri;
import android.provider.CalendarContract.Reminders;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

/**
 * Reminders table. The projection order is id, event id, minutes, method.
 */
public class CalendarTools$Reminders extends CalendarTools$CalendarTable {
  public static final int defaultMethod = Reminders.METHOD_DEFAULT;
  public static final String[] projection = new String[]{Reminders._ID,Reminders.EVENT_ID,Reminders.MINUTES,Reminders.METHOD};

  private static Uri uri = CalendarTools.apiLevel < 14 ? buildUri("reminders") : Reminders.CONTENT_URI;

  public static Uri getUri() {
    if (CoreConfig.verbose) {
      SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
    }
    return uri;
  }
}
