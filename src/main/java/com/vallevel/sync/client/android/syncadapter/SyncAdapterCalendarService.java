/*
 * Calendar variant of the base sync service: onCreate only delegates, and the reported authority
 * is the calendar provider's.
 */
package com.vallevel.sync.client.android.syncadapter;

import com.vallevel.tools.calendar.CalendarTools;

public abstract class SyncAdapterCalendarService extends BAbstractSyncAdapterService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected String getAuthority() {
        return CalendarTools.Calendars.calendarAuthority;
    }

}
