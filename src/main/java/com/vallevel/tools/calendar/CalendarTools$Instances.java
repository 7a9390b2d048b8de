package com.vallevel.tools.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Arrays;

/**
 * The static getUri and projection inherited from Events still refer to events. Instance queries
 * use uri2 and projection2.
 */
public class CalendarTools$Instances extends CalendarTools$Events {
  private static Uri uri2 = CalendarTools.apiLevel < 14 ? buildUri("instances/when") : Instances.CONTENT_URI;

  /**
   * Instances.EVENT_ID takes column 0. The aliases keep the sync column names unchanged in the
   * result.
   */
  public static final String[] projection2 = new String[]{Instances.EVENT_ID, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
      Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.DURATION,
      Events.RRULE, Events.EXRULE, Events.RDATE, Events.EXDATE,
      Events.HAS_ALARM, Events.CALENDAR_ID, Events.HAS_ATTENDEE_DATA,
      Events.SYNC_DATA1+" as "+Events.SYNC_DATA1, Events.SYNC_DATA2+" as "+Events.SYNC_DATA2, Events.SYNC_DATA5+" as "+Events.SYNC_DATA5,
      Events.IS_ORGANIZER, Events.STATUS};

  /**
   * The time range goes into the path: start 1000 and end 2000 give …/instances/when/1000/2000.
   * a_selectionArgs is never passed, so selection values must be written inline.
   */
  public static final Cursor query(final ContentResolver a_contentResolver, final String[] a_projection, final String a_selection, final String[] a_selectionArgs,
                                   final long a_startDate, final long a_endDate, final String a_sortOrder) {
    Uri.Builder builder = uri2.buildUpon();
    ContentUris.appendId(builder, a_startDate);
    ContentUris.appendId(builder, a_endDate);
    Uri uri = builder.build();
    if (CalendarTools.debug) {
      Log.d(CoreConfig.logTag, "CalendarTools - query: query uri="+uri+", projection="+ Arrays.toString(a_projection)+", selection="+a_selection+", args="+Arrays.toString((String[])null)+", sort="+a_sortOrder);
    }
    return a_contentResolver.query(uri, a_projection, a_selection, null, a_sortOrder);
  }
}
