package com.vallevel.tools.calendar;

import android.net.Uri;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

abstract class CalendarTools$CalendarTable {
  CalendarTools$CalendarTable() {
  }

  // returns null from API 14 on, where the CalendarContract URIs are used instead
  protected static Uri buildUri(final String a_tableName) {
    Uri uri = null;
    if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.FROYO) { // < 2.2
      uri = Uri.parse("content://calendar/"+a_tableName);
    }
    else if (CalendarTools.apiLevel < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // < 4.0
      uri = Uri.parse("content://"+CalendarTools.authority+"/"+a_tableName);
    }
    if (CoreConfig.verbose) {
      SqlTools.logCall("CalendarTools - ", "getUri _uri" + uri + " uri=" +uri, StackTools.getCallerLocation());
    }
    return uri;
  }
}
