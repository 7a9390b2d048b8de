package com.vallevel.tools.calendar;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

/**
 * Calendars table. Column names switch to the CalendarContract constants from API 14.
 */
public class CalendarTools$Calendars extends CalendarTools$CalendarTable {
  public static final String visibleColumn = CalendarTools.apiLevel < 14 ? "visible" : Calendars.VISIBLE;
  public static final String colorColumn = CalendarTools.apiLevel < 14 ? "calendar_color" : Calendars.CALENDAR_COLOR;
  public static final String displayNameColumn = CalendarTools.apiLevel < 14 ? "displayName" : Calendars.CALENDAR_DISPLAY_NAME;
  public static final String accessLevelColumn = CalendarTools.apiLevel < 14 ? "access_level" : Calendars.CALENDAR_ACCESS_LEVEL;
  /**
   * The order is fixed and read by index elsewhere: 0 id, 1 owner account, 2 display name, 3
   * access level.
   */
  public static final String[] projection = new String[]{Calendars._ID, Calendars.OWNER_ACCOUNT, displayNameColumn, accessLevelColumn};

  /**
   * Selections compare with >=, so only calendars at owner access or above count as writable.
   */
  public static final int minAccessLevel = CalendarTools.apiLevel < 14 ? 700 : Calendars.CAL_ACCESS_OWNER;

  private static Uri uri = CalendarTools.apiLevel < 14 ? buildUri("calendars") : Calendars.CONTENT_URI;

  public static final String[] projectionWithColor = new String[]{Calendars._ID, Calendars.OWNER_ACCOUNT, displayNameColumn, accessLevelColumn, colorColumn};

  public static Uri getUri() {
    if (CoreConfig.verbose) {
      SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
    }
    return uri;
  }

  public static final String calendarAuthority = CalendarTools.authority;

  /**
   * An empty name or type becomes IS NULL, and the values are SQL-escaped. From API 14, name Work
   * with an empty type gives: account_name  = 'Work' AND account_type IS NULL AND
   * calendar_access_level>= 700.
   */
  public static String buildAccountSelection(final SyncAccount a_syncAccount, final long a_calendarId) {
    return "account_name "+(TextUtils.isEmpty(a_syncAccount.getAccountName()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_syncAccount.getAccountName()))+""
        +" AND account_type"+" "+(TextUtils.isEmpty(a_syncAccount.getAccountType()) ? "IS NULL" : " = "+DatabaseUtils.sqlEscapeString(a_syncAccount.getAccountType()))
        +" AND "+accessLevelColumn+">= "+String.valueOf(minAccessLevel);
  }
}
