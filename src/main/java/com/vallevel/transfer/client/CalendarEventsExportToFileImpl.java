/*
 * Export cursor over calendar events: the constructor only builds an event connector through
 * BConnectorFactory and stores it in the inherited field, leaving opening and iteration to the
 * base class.
 */
package com.vallevel.transfer.client;

import android.content.Context;

import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.event.BEventConnector;

import java.io.IOException;
import java.util.HashMap;

public class CalendarEventsExportToFileImpl extends BPIMItemsExportToFileImpl
{
	private static final String tag = CalendarEventsExportToFileImpl.class.getSimpleName() + " - ";

	public CalendarEventsExportToFileImpl(Context context) throws IOException
	{
		super();

		connector = BConnectorFactory.createConnector( context,
				BEventConnector.class.getName(),
				2048,
				new HashMap(),
				null,
				null );

	}

}
