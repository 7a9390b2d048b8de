/*
 * Variant of the event enumeration that selects events by the event list's calendar account
 * instead of a calendar id, and returns an empty cursor when no account is available. Without a
 * filter it reads events directly. With a TEventFilter it reads instances inside the filter's
 * window, ordered by event_id, so the rows of one event are adjacent for the duplicate skipping in
 * the base class.
 */
package com.vallevel.sync.client.connector.event;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.tools.calendar.CalendarTools;

public class CalendarEventEnumeration extends EventEnumeration {
	private static final boolean localDebug = BPimConnector.LOCAL_DEBUG;
	
	protected CalendarEventEnumeration(Context ctx, BEventList list) {
		super(ctx, list);
		if (localDebug) Log.d(CoreConfig.logTag, "SYNC - "+ CalendarEventEnumeration.class.getSimpleName() + " - new instance.");
	}

	@Override
	protected final String getSelection(long calendarId) {
		// The calendarId argument is ignored and -1 is passed, so the account alone drives the
		// selection; getCount also goes through this override.
		return CalendarTools.Events.buildSelection(eventList.getCalendarAccount(), -1, eventList.selectionFilter);
	}
	
	@Override
	protected final Cursor openCursor()
	{
		if (localDebug) Log.d(CoreConfig.logTag, "SYNC - " + CalendarEventEnumeration.class.getSimpleName() + " - getList");
		Cursor cursor;
		
		if (eventList.getCalendarAccount() == null) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "SYNC - " + CalendarEventEnumeration.class.getSimpleName() + " - getList: failed to retrieve local calendar account. Returning empty set.");
			// An empty cursor makes moveToFirst fail, so the enumeration ends at once.
			cursor = new MatrixCursor(new String[] {});
		} else {
			if (filter == null) {
				cursor = context.getContentResolver().query(CalendarTools.Events.getUri(), CalendarTools.Events.projection,  
						getSelection(-1), null, null);
			} else {
				long sinceMillis = filter.sinceMillis;
				long beforeMillis = filter.beforeMillis;
				// query the instances within the filter's time window
				if (localDebug) Log.d(CoreConfig.logTag, "SYNC - " + CalendarEventEnumeration.class.getSimpleName() + " - getList: retrieving events with calendar account "+eventList.getCalendarAccount());
				String selection = CalendarTools.Instances.buildSelection(eventList.getCalendarAccount(), -1, eventList.selectionFilter);
				
				cursor = CalendarTools.Instances.query(context.getContentResolver(), CalendarTools.Instances.instancesProjection,
						selection, null, sinceMillis, beforeMillis, "event_id");
			}
		}
		
		return cursor;
	}
}
