package com.vallevel.sync.client.connector.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.EventList;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.database.BatchModeCollector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The events of the calendar that the app syncs (CalendarTools.loadCalendarIdForSync, or the
 * calendar account when one is set), with their reminders and attendees, as a PIM list of BEvent.
 */
public class BEventList implements PIMList, EventList {

	/** A reminder of an event. */
	public class TAlarm {
		public long id;
		public int minutes;
		public int method;
	}

	/** An attendee of an event, held as the text of its attendee row. */
	public class TAttendee {
		public String name;
		public String relationship;
		public String status;
		public String type;
		public String email;

		/** values: name, relationship, status, RSVP, type, email (the order of BEvent's field 109). */
		public TAttendee(String[] values) {
			name = at(values, 0);
			relationship = at(values, 1);
			status = at(values, 2);
			type = at(values, 4);
			email = at(values, 5);
		}

		public ContentValues toContentValues(String eventId) {
			ContentValues cv = new ContentValues();
			cv.put("event_id", eventId);
			cv.put("attendeeName", name);
			cv.put("attendeeEmail", email);
			cv.put("attendeeRelationship", toInt(relationship));
			cv.put("attendeeType", toInt(type));
			cv.put("attendeeStatus", toInt(status));
			return cv;
		}

		@Override
		public int hashCode() {
			return (name + "|" + email + "|" + relationship + "|" + type + "|" + status).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TAttendee && o.hashCode() == hashCode();
		}
	}

	private static String at(String[] values, int i) {
		return values != null && i < values.length ? values[i] : null;
	}

	private static int toInt(String s) {
		try {
			return s != null ? Integer.parseInt(s.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Whether events of phone contacts (birthdays) are left out of the selection. */
	public boolean selectionFilter;

	protected final Context context;
	protected final int mode;
	protected final Map<String, String> configuration;
	protected final int dbId = 1 << 11;
	private IBatchModeCollector batchCollector;
	private Set<Integer> eventHashes;
	private EventEnumeration enumeration;
	private boolean dontReverseFormattedName;

	public BEventList(int mode, Context context, Map<String, String> configuration) {
		this.mode = mode;
		this.context = context;
		this.configuration = configuration;
	}

	/** Called when the connector opens: the hashes of the stored events are read again. */
	public final void onOpen(int type) {
		eventHashes = null;
		enumeration = null;
	}

	/** The calendar account chosen for the sync, or null when a calendar id is used instead. */
	public final ContactAccount getCalendarAccount() {
		ContactAccount account = CalendarTools.loadCalendarAccountForSync(context);
		return account != null && !android.text.TextUtils.isEmpty(account.getName()) ? account : null;
	}

	public final long getDefaultCalendarId() {
		return CalendarTools.loadCalendarIdForSync(context);
	}

	/** Whether an event with this title and start (hash of title + start) is already stored. */
	public final boolean containsEventHash(int hash) {
		if (eventHashes == null) {
			eventHashes = new HashSet<Integer>();
			Cursor c = context.getContentResolver().query(CalendarTools.Events.getUri(),
					new String[] { "title", "dtstart" }, "deleted<>1", null, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						eventHashes.add((c.getString(0) + c.getLong(1)).hashCode());
					}
				} finally {
					c.close();
				}
			}
		}
		return eventHashes.contains(hash);
	}

	public final List<TAlarm> getAlarms(long eventId) {
		List<TAlarm> alarms = new ArrayList<TAlarm>();
		Cursor c = context.getContentResolver().query(CalendarTools.Reminders.getUri(), CalendarTools.Reminders.projection,
				"event_id=?", new String[] { Long.toString(eventId) }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					TAlarm a = new TAlarm();
					a.id = c.getLong(0);
					a.minutes = c.getInt(2);
					a.method = c.getInt(3);
					alarms.add(a);
				}
			} finally {
				c.close();
			}
		}
		return alarms;
	}

	public final List<TAttendee> getAttendees(long eventId) {
		List<TAttendee> attendees = new ArrayList<TAttendee>();
		Cursor c = context.getContentResolver().query(CalendarTools.Attendees.getUri(),
				new String[] { "attendeeName", "attendeeRelationship", "attendeeStatus", "attendeeType", "attendeeEmail" },
				"event_id=?", new String[] { Long.toString(eventId) }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					attendees.add(new TAttendee(new String[] { c.getString(0), c.getString(1), c.getString(2), "YES",
							c.getString(3), c.getString(4) }));
				}
			} finally {
				c.close();
			}
		}
		return attendees;
	}

	// ------------------------------------------------------------ EventList

	@Override
	public Event createEvent() {
		return new BEvent(context, -1, this);
	}

	@Override
	public int[] getSupportedRepeatRuleFields(int frequency) {
		return new int[] { 0, 1, 2, 4, 8, 16, 32, 64, 128 };
	}

	@Override
	public Event importEvent(Event event) {
		return event;
	}

	@Override
	public void removeEvent(Event event) throws PIMException {
		delete(event.getId());
	}

	// ------------------------------------------------------------ PIMList

	@Override
	public int getDbId() {
		return dbId;
	}

	@Override
	public String getName() {
		return "events";
	}

	private EventEnumeration enumeration() {
		if (enumeration == null) {
			enumeration = getCalendarAccount() != null ? new CalendarEventEnumeration(context, this) : new EventEnumeration(context, this);
		}
		return enumeration;
	}

	@Override
	public int count() throws PIMException {
		return enumeration().getCount();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Enumeration<TSyncId> ids(int mode, IFields fields, IPIMFilterRecord filter) throws PIMException {
		EventEnumeration e = enumeration();
		e.closeCursor();
		e.setEnumerationParams(mode, fields, filter);
		return e;
	}

	@Override
	public Enumeration<PIMItem> items() throws PIMException {
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<PIMItem> items(PIMItem item) throws PIMException {
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<PIMItem> items(String startItemId) throws PIMException {
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<PIMItem> itemsByCategory(String category) throws PIMException {
		return Collections.emptyEnumeration();
	}

	/** The event of the id: the one the id carries, or the stored one read again. */
	@Override
	public PIMItem getItem(TSyncId syncId, boolean truncate, IFields fields) {
		if (syncId == null) {
			return null;
		}
		if (syncId.getParameters() instanceof BEvent) {
			return (BEvent) syncId.getParameters();
		}
		Cursor c = context.getContentResolver().query(CalendarTools.Events.getUri(), CalendarTools.Events.projection,
				"_id=?", new String[] { syncId.getId() }, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? BEvent.createAndLoad(context, this, c, fields) : null;
		} catch (SyncException e) {
			return null;
		} finally {
			c.close();
		}
	}

	@Override
	public void delete(String id) {
		Uri uri = Uri.withAppendedPath(CalendarTools.Events.getUri(), id);
		context.getContentResolver().delete(uri, null, null);
	}

	@Override
	public void close() {
		if (enumeration != null) {
			enumeration.closeCursor();
			enumeration = null;
		}
	}

	@Override
	public boolean getDontReverseFormattedName() {
		return dontReverseFormattedName;
	}

	@Override
	public void setDontReverseFormattedName(boolean onOff) {
		dontReverseFormattedName = onOff;
	}

	@Override
	public Object getParameters() {
		return context;
	}

	@Override
	public void setGroupId(String groupId) {
	}

	@Override
	public int[] getSupportedFields() {
		return BEvent.fieldIds;
	}

	@Override
	public boolean isSupportedField(int field) {
		for (int f : BEvent.fieldIds) {
			if (f == field) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void suspend(DataOutputStream dos) {
	}

	@Override
	public void resume(DataInputStream dis) {
	}

	@Override
	public int maxValues(int field) {
		return field == 109 ? -1 : 1;
	}

	@Override
	public String getFieldLabel(int field) {
		return null;
	}

	@Override
	public String getArrayElementLabel(int field, int arrayElement) {
		return null;
	}

	@Override
	public String getAttributeLabel(int attribute) {
		return null;
	}

	@Override
	public boolean isSupportedArrayElement(int field, int arrayElement) {
		return field == 109 && arrayElement >= 0 && arrayElement < 6;
	}

	@Override
	public int[] getSupportedArrayElements(int field) {
		return field == 109 ? new int[] { 0, 1, 2, 3, 4, 5 } : null;
	}

	@Override
	public boolean isSupportedAttribute(int field, int attribute) {
		return false;
	}

	@Override
	public int[] getSupportedAttributes(int field) {
		return null;
	}

	/** PIM data types: 1 boolean, 2 date, 3 int, 4 string, 5 string array. */
	@Override
	public int getFieldDataType(int field) {
		switch (field) {
		case 102:
		case 105:
		case 106:
		case 111:
			return 2;
		case 100:
		case 101:
		case 110:
		case 112:
			return 3;
		case 113:
		case 114:
		case 1101:
			return 1;
		case 109:
			return 5;
		default:
			return 4;
		}
	}

	@Override
	public int stringArraySize(int field) {
		return field == 109 ? 6 : 0;
	}

	@Override
	public boolean isGroupingField(int field) {
		return false;
	}

	@Override
	public int getGroupingField(int field, IFields fields) {
		return -1;
	}

	@Override
	public int groupingArrayPos(int field, int arrayPos, IFields fields) {
		return -1;
	}

	@Override
	public String[] getCategories() {
		return new String[0];
	}

	@Override
	public void deleteCategory(String category, boolean deleteMembers) {
	}

	@Override
	public boolean isCategory(String category) {
		return false;
	}

	@Override
	public void addCategory(String category) {
	}

	@Override
	public void renameCategory(String oldCategory, String newCategory) {
	}

	@Override
	public int maxCategories() {
		return 0;
	}

	@Override
	public void onNewGeneratedUID(long time, String uid) {
	}

	@Override
	public void batchModeStart(List<String> modifiedItems) {
		batchCollector = new BatchModeCollector(context, CalendarTools.authority);
	}

	@Override
	public IBatchModeCollector getBatchModeCollector() {
		return batchCollector;
	}

	@Override
	public IBatchModeCollector.BatchModeResult batchModeEnd() {
		IBatchModeCollector.BatchModeResult result = batchCollector != null ? batchCollector.commit() : null;
		batchCollector = null;
		eventHashes = null;
		return result;
	}

	@Override
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> updated, Map<TSyncItem, TSyncId> convertedMap) {
	}

	@Override
	public boolean usePersonalSyncAdapter() {
		return false;
	}

	@Override
	public boolean supportSyncAccount() {
		return false;
	}

	@Override
	public boolean supportDetectionModifications() {
		return false;
	}
}
