/*
 * Content observer for calendar data. onCreate keeps the base parameter handling, then watches
 * three URIs from CalendarTools for events, reminders and attendees. A change under any of them is
 * dispatched as EVENT after the base class's delay, which all three share.
 */
package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.Map;

public class EventObserver extends BAbstractContentObserver
{
	@Override
	public void onCreate(Context context, Map<String, String> parameters)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "EventObserver - onCreate");
		super.onCreate(context, parameters);
		
		uris = new Uri[] { CalendarTools.Events.getUri(), CalendarTools.Reminders.getUri(), CalendarTools.Attendees.getUri() };
		contentChangedType = DataObserversManager.NotificationContentChanged.EVENT;
	}

}
