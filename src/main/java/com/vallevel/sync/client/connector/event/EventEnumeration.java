/*
 * Walks local calendar rows through an Android cursor and hands out one TSyncId per event, loading
 * each row through BEvent.createAndLoad. setEnumerationParams must be called first: it stores the
 * mode, fields and optional TEventFilter, opens the cursor via openCursor and positions it on the
 * first row. nextElement then reads the current row, skips rows carrying the key just returned,
 * and advances, closing the cursor after the last row. getCount runs a separate id query and
 * caches the result.
 */
package com.vallevel.sync.client.connector.event;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.tools.InvalidNextElementException;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.Enumeration;

public class EventEnumeration implements Enumeration
{
	private static final boolean localDebug = BPimConnector.LOCAL_DEBUG;

	protected Context context;
	protected BEventList eventList;
    protected IFields fields;
    protected int syncMode;
    /**
     * Set only when the filter record is a TEventFilter; its millisecond window then switches
     * openCursor to the instances query.
     */
    protected BEventConnector.TEventFilter filter = null;

	protected boolean hasMore;
	/**
	 * Key of the last event handed out; -1 before the first call.
	 */
	protected long lastId;
	protected Cursor cursor;
	/**
	 * Null until getCount first runs, then fixed for the life of the object.
	 */
	protected Integer cachedCount;

	protected EventEnumeration(Context ctx, BEventList list) 
	{
		if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - initEnumeration: new instance.");
		context = ctx;
		eventList = list;
	}

	protected String getSelection(long calendarId) {
		return CalendarTools.Events.buildSelection(null, calendarId, eventList.selectionFilter);
	}

	public final void closeCursor() 
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
	}

	public final void setEnumerationParams(int mode, IFields fields, IPIMFilterRecord filterRecord){
		if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - setEnumerationParams");
		this.syncMode = mode;
	    this.fields = fields;        
	    // The filter is stored before openCursor so that the query uses it. An already open cursor
	    // is kept, and a changed filter does not reach it.
	    this.lastId = -1; 

		if (filterRecord instanceof BEventConnector.TEventFilter) {
			filter = (BEventConnector.TEventFilter)filterRecord;
		}

		if (cursor == null) {
			cursor = openCursor();
			if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - initEnumeration: cursor size=" + cursor.getCount());
		
			if (cursor.moveToFirst()) {
				if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - initEnumeration: moveToFirst() succeeds.");
				hasMore = true;
			} else {
				// With no rows, hasMore goes false and the cursor is released, so nextElement
				// returns null at once.
				Log.w(CoreConfig.logTag, "SYNC - EventEnumeration - initEnumeration: moveToFirst() failed.");
				hasMore = false;
				closeCursor();
			}
		}
	
	}

	protected Cursor openCursor()
	{
		if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - getList");
		Cursor cursor;

		long calendarId = CalendarTools.loadCalendarIdForSync(context);
		// -1 means no sync calendar id was found; an empty MatrixCursor then yields no rows.
		if (calendarId == -1) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - getList: failed to retrieve local calendar id. Returning empty set.");
			cursor = new MatrixCursor(new String[] {});
		} else {
			if (filter == null) {
				// Retrieve all events from the local calendar
				cursor = context.getContentResolver().query(CalendarTools.Events.getUri(), CalendarTools.Events.projection,  
						getSelection(calendarId), null, null);
			} else {
				long sinceMillis = filter.sinceMillis;
				long beforeMillis = filter.beforeMillis;
				// query the instances of the local calendar within the filter's time window
				if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - getList: retrieving events with calendar id "+calendarId);
				String selection = getSelection(calendarId);

				// Ordered by event_id so all instances of a recurring event come back adjacent,
				// which nextSyncId relies on to return each event once.
				cursor =	CalendarTools.Instances.query(context.getContentResolver(), CalendarTools.Instances.instancesProjection,
						selection, null, sinceMillis, beforeMillis, "event_id");
			}
		}

		return cursor;
	}

	public final int getCount(){
		if (cachedCount != null) {
			if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - getCount: return already computed value = "+cachedCount);
		} else {
			// -1 is stored first, so a null cursor or a thrown query leaves -1 cached. The count
			// covers every event matching the selection, without the filter window.
			cachedCount = -1;
			
			String selection = getSelection(CalendarTools.loadCalendarIdForSync(context));
			// Retrieve all events from the local calendar		
			Cursor cur = context.getContentResolver()
	        .query(CalendarTools.Events.getUri(),  new String[] { "_id" }, selection, null, null); 
			
	        if (cur != null) {
	        	cachedCount = Integer.valueOf(cur.getCount());
	        	cur.close();
	        } 
			if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - getCount: newly computed value = "+cachedCount);
		}
		return cachedCount.intValue();
	}

	@Override
	public boolean hasMoreElements() {
		// Can be true while the next call returns null, when the remaining rows all carry the key
		// just returned.
		return hasMore;
	}

	@Override
	public Object nextElement() {
		return nextSyncId();
	}

	private TSyncId nextSyncId(){
        TSyncId nextSyncId = null;
		if (localDebug) Log.d(CoreConfig.logTag, "SYNC - EventEnumeration - nextElement");
		
        if (hasMore && cursor != null) {        	
            try {
            	// skip rows belonging to the event already returned
            	long nextKey = cursor.getLong(0);
            	// With keys 5, 5, 7, the first call returns event 5 and moves to the second row.
            	// The next call sees 5 again, steps to 7 and returns 7. The final move fails and
            	// the cursor closes.
            	while (lastId == nextKey && cursor.moveToNext()) {
            		nextKey = cursor.getLong(0);
            	}
            	if (lastId != nextKey) {
            		lastId = nextKey;
            		BEvent item = BEvent.createAndLoad(context, eventList, cursor, fields);
            		// Mode 0 keeps only the id and hash; other modes also carry the loaded item.
            		if (syncMode == 0) {
                		nextSyncId = new TSyncId(item.getId(), 0, item.hashCode());
            		} else {
                		nextSyncId = new TSyncId(item.getId(), item);
            		}
            	}
			} catch (SyncException e) {
				// SyncException is rethrown unchecked because Enumeration methods cannot declare
				// it; the finally block still advances the cursor.
				throw new InvalidNextElementException(e.getMessage(), e.getId());
			} finally {
				// Runs even after an exception, and lastId was already updated, so a row that
				// failed to load is not retried.
				hasMore = cursor.moveToNext();
				if (!hasMore) {
					closeCursor();
				}
			}
		}
        
        return nextSyncId;
	}
}
