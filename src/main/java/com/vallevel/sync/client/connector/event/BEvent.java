/*
 * Wraps one event row of the Android calendar content provider and exposes it through the
 * numeric-field PIM Event interface used by the sync engine. Reading goes through createAndLoad or
 * load(IFields). Both fill the fields from a cursor row, then pull the event's reminders and
 * attendees from the owning BEventList. The get/set/add methods read and change only the in-memory
 * fields. commit writes them back as an event row plus reminder and attendee rows, either directly
 * through the ContentResolver or as operations queued in the list's batch collector.
 * parseRepeatRule and formatRepeatRule convert between RRULE-style strings and RepeatRule objects,
 * and load runs every stored rule through both.
 */
package com.vallevel.sync.client.connector.event;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Class representing an event list item.
 *
 */
public class BEvent implements Event {

    /**
     * Gates only the Log.d/Log.v tracing; warnings and errors below are logged whatever its value.
     */
    private static final boolean debug = BPimConnector.LOCAL_DEBUG;
    /**
     * Summary text, exchanged as field 107 and written to the "title" column.
     */
    private String title;

    private String subtitle;
    private String description;
    private String location;
    /**
     * Start instant in milliseconds, since computeDuration divides the start-to-end gap by 1000 to
     * get seconds; 0 means unset, and countValues and buildContentValues treat it that way.
     */
    private long startTime;
    /**
     * End instant in milliseconds; 0 means unset, and load or buildContentValues then derive it
     * from startTime plus the duration when a duration exists.
     */
    private long endTime;
    private boolean allDay;
    /**
     * Duration in the "P<number><unit>" form that computeDuration builds and durationMillis reads,
     * with unit S, M, H or D.
     */
    private String duration;
    /**
     * Recurrence rule body such as "FREQ=WEEKLY;BYDAY=MO"; null means the event does not repeat.
     */
    private String repeatRule;
    /**
     * Reminder lead time in minutes, with -2 meaning no alarm value is known; countValues(100)
     * reports 0 and toString prints "(not set)" for that value.
     */
    private int alarmMinutes = -2;
    /**
     * Decides whether writeAlarms inserts or keeps a reminder; it comes from the loaded row or is
     * set to true by setInt(100).
     */
    private boolean hasAlarm;
    /**
     * Attendees in the order they were loaded or added; null until readAttendees or the first
     * setStringArray(109) call fills it.
     */
    private List<BEventList.TAttendee> attendees;
    /**
     * Chooses whether writeAttendees inserts attendees or deletes the stored ones; load takes it
     * from the row, and setStringArray sets it to true.
     */
    private boolean hasAttendees;
    private String organizer;
    private String url;
    /**
     * Provider row id; -1 marks an event that commit must insert rather than update.
     */
    private long eventId;
    /**
     * Content URI of the row, built from eventId; null while the id is negative.
     */
    private Uri eventUri;
    private Context context;
    private BEventList eventList;
    private String tag;

    /**
     * "TRUE" or "FALSE", derived from the loaded row and handed out as field 113.
     */
    private String privateFlag;
    /**
     * "TRUE" when the loaded url has more than one character, otherwise "FALSE"; handed out as
     * field 114.
     */
    private String urlFlag;
    private String accessLevel;
    /**
     * Parallel to weekdayBits: the day code at index i pairs with the bit at index i, and both
     * BYDAY parsing and formatting walk these arrays in this order.
     */
    private static final String[] weekdayCodes = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    /**
     * Weekday bits in the same order as weekdayCodes, so "MO" maps to 0x8000 and "SU" to 0x10000;
     * a weekday mask ORs these together.
     */
    private static final int[] weekdayBits = {
            0x00008000, 0x00004000, 0x00002000, 0x00001000,
            0x00000800, 0x00000400, 0x00010000
    };
    /**
     * Indexed by month number 1 to 12, which appendMonth writes as the BYMONTH value; slot 0 is 0
     * so that index 0 matches nothing.
     */
    private static final int[] monthBits =
            {
                    0, 0x00020000, 0x00040000, 0x00080000, 0x00100000, 0x00200000,
                    0x00400000, 0x00800000, 0x01000000, 0x02000000, 0x04000000,
                    0x08000000, 0x10000000
            };

    // tags, summary, description, location, start, end, alarm, rrule, all-day,
    // attendees, organizer, url, access level, private, url flag
    public static final int fieldIds[] =
            {
                    108, 107, 104,
                    103, 106,
                    102, 100,
                    1100,
                    1101, 109,
                    110, 111,
                    112,
                    113, 114,
            };

    /**
     * Creates an event attached to the given list; a non-negative id also sets its URI.
     */
    public BEvent(Context context, long anId, BEventList eventList) {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - BEvent with id " + anId);
        }
        this.context = context;
        this.eventId = anId;
        this.eventList = eventList;
        hasAlarm = false;
        hasAttendees = false;
        // A negative id leaves eventUri null. createAndLoad depends on this when it builds the
        // event with -1 and then takes the id from the cursor.
        if (this.eventId >= 0) {
            this.eventUri = getEventUri(this.eventId);
        }
    }

    /**
     * Create an instance and load the fields of the object from the given
     * resultset.
     *
     * @return the event built from resultset
     * @throws SyncException
     */
    public static BEvent createAndLoad(Context context, BEventList eventList, Cursor resultset,
            IFields into) throws SyncException {
        // Becomes true only when a cursor was supplied, so a null cursor is the single case that
        // reaches the exception below.
        boolean resultsetNotNullAndInitialized = false;
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - createAndLoad");
        }
        // Passing -1 keeps eventUri null, so the branch below always reads the real id from the
        // cursor.
        BEvent t = new BEvent(context, -1, eventList);
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - load");
        }
        if (resultset == null) {
            Log.w(CoreConfig.logTag, "SYNC - BEvent - load: cursor is null.");
        } else {
            if (t.eventUri == null) {
                // Column 0 holds the event id. The cursor must already sit on a row, because this
                // method never moves it.
                t.eventId = resultset.getLong(0);
                t.eventUri = getEventUri(t.eventId);
                t.load(resultset);
            } else {
                Log.w(CoreConfig.logTag, "SYNC - BEvent - load: event already loaded.");
            }
            resultsetNotNullAndInitialized = true;
        }
        if (!resultsetNotNullAndInitialized) {
            // Raised only for a null cursor; callers get no half-built event in that case.
            throw new SyncException(9, "createAndLoad failed");
        }
        return t;
    }

    /**
     * Reloads the event by its URI. The retrieveOptions argument is not consulted, and every field
     * that load(Cursor) handles is refreshed.
     */
    public final void load(IFields retrieveOptions) {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - load fields");
        }
        if (eventUri == null) {
            Log.w(CoreConfig.logTag, "SYNC - BEvent - load: event URI is null.");
        } else {
            // Skips rows flagged deleted and rows whose original-id column is set, so only a live
            // master event can match the URI.
            String where = "deleted<>1 AND " + CalendarTools.Events.originalIdColumn + " IS NULL";
            if (CoreConfig.verbose) {
                SqlTools.logCall("SYNC - BEvent - ", "load query uri=" + eventUri,
                        StackTools.getCallerLocation());
            }
            // The projection's column order must match the fixed indexes that load(Cursor) reads.
            Cursor c = this.context.getContentResolver()
                    .query(eventUri, CalendarTools.Events.projection, where, null, null);
            if (c != null) {
                try {
                    // When no row matches, every field keeps its previous value and only a warning
                    // is logged.
                    if (c.moveToFirst()) {
                        load(c);
                    } else {
                        Log.w(CoreConfig.logTag,
                                "SYNC - BEvent - load: no event found in database for " + eventUri);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if load(Cursor) throws.
                    c.close();
                }
            } else {
                Log.w(CoreConfig.logTag, "SYNC - BEvent - load: null cursor returned by query.");
            }
        }
    }

    /**
     * Reads columns by position: 1 title, 2 location, 3 description, 4 start, 5 end, 6 all-day, 7
     * duration, 8 rule, 12 alarm flag, 14 attendee flag, 15 tag, then 16 to 19 for organizer, url,
     * private and status. Reordering the projection silently shifts these fields.
     */
    private void load(Cursor cursor) {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - loadFields");
        }
        title = cursor.getString(1);
        description = cursor.getString(3);
        location = cursor.getString(2);

        startTime = cursor.getLong(4);
        endTime = cursor.getLong(5);
        allDay = cursor.getInt(6) == 1;
        duration = cursor.getString(7);

        // Columns 6, 12 and 14 count as true only when they equal exactly 1.
        repeatRule = cursor.getString(8);
        tag = cursor.getString(15);

        hasAlarm = cursor.getInt(12) == 1;
        hasAttendees = cursor.getInt(14) == 1;

        // A stored rule is parsed and reformatted, so only the keys parseRepeatRule understands
        // survive. A frequency other than DAILY, WEEKLY, MONTHLY or YEARLY gives no frequency, and
        // formatRepeatRule then returns null.
        if (repeatRule != null) {
            String rx = formatRepeatRule(parseRepeatRule(repeatRule));
            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - loadFields: changing rrule from "
                        + repeatRule + " to " + rx);
            }
            repeatRule = rx;
        }

        // Empty text becomes null, so countValues and buildContentValues treat it the same as a
        // missing value.
        if (description != null && description.length() == 0) {
            description = null;
        }
        if (location != null && location.length() == 0) {
            location = null;
        }

        // Fills whichever of end time and duration is missing. For example, start 0 with duration
        // "P3600S" and no end gives end 3,600,000; end 7,200,000 with no duration gives "P7200S".
        if (endTime == 0 && duration != null) {
            endTime = startTime + durationMillis();
        } else if (endTime != 0 && duration == null) {
            duration = computeDuration();
        }

        // Only the first reminder returned by the list is used, and its minutes become
        // alarmMinutes.
        if (hasAlarm) {
            int minutes = -2;

            // retrieve alarms associated to this event
            List<BEventList.TAlarm> alarms = eventList.getAlarms(eventId);
            if (debug) {
                Log.d(CoreConfig.logTag,
                        "SYNC - BEvent - readAlarmFromDb: finding associated alarms for event " + eventId);
            }
            if (alarms.size() > 0) {
                minutes = alarms.get(0).minutes;
                if (debug) {
                    Log.d(CoreConfig.logTag,
                            "SYNC - BEvent - readAlarmFromDb: alarm found in minutes = " + minutes);
                }
                // -1 stands for the system default; fall back to 10 minutes
                if (minutes == -1) {
                    Log.w(CoreConfig.logTag,
                            "SYNC - BEvent - readAlarmFromDb: alarm value is set to system default (unknown), then using our default: 10");
                    minutes = 10;
                }
            } else {
                if (debug) {
                    Log.d(CoreConfig.logTag,
                            "SYNC - BEvent - readAlarmFromDb: no alarm associated to this event");
                }
            }
            // Stays -2 when the event is flagged as having an alarm but no reminder rows were
            // found.
            alarmMinutes = minutes;
        }
        // Attendees, organizer, url and the flag fields are read only when the row reports
        // attendees and the list supports field 109; otherwise they keep their previous values.
        if (hasAttendees && eventList.isSupportedField(109)) {
            readAttendees();
            organizer = cursor.getString(16);
            url = cursor.getString(17);
            // Column 18 equal to 1 gives "TRUE", any other value gives "FALSE".
            privateFlag = String.valueOf(cursor.getInt(18) == 1).toUpperCase(Locale.getDefault());
            // A url of one character or fewer counts as absent here, so urlFlag is "FALSE" for it.
            urlFlag = String.valueOf(url != null && url.length() > 1).toUpperCase(Locale.getDefault());
            accessLevel = CalendarTools.Events
                    .statusToString(cursor.getInt(19));

        }
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - loadFields: " + toString());
        }
    }

    @Override
    public String toString() {
        // Prints each nullable text as "(null)" and shows the alarm whenever hasAlarm is set or
        // alarmMinutes differs from -2.
        return "id=" + eventId + ", summary=" + (title == null ? "(null)" : title) + ", note="
                + (description == null ? "(null)" : description) + ", location="
                + (location == null ? "(null)" : location) + ", start=" + startTime + ", end="
                + endTime + ", allday=" + allDay + ", duration="
                + (duration == null ? "(null)" : duration) + ", repeatrule="
                + (repeatRule == null ? "(null)" : repeatRule) + ", alarm="
                + ((hasAlarm || (alarmMinutes != -2)) ? Integer.valueOf(alarmMinutes) : "(not set)");
    }

    /**
     * Converts duration to milliseconds from its last character (S, M, H or D) and the digits
     * between the first and last characters. Example: "P15M" gives 15 × 60,000 = 900,000. Any
     * other last character gives 0.
     */
    private long durationMillis() {
        long base = 0;
        try {
            if (duration.endsWith("S")) {
                base = 1000;
            } else if (duration.endsWith("M")) {
                base = 60 * 1000;
            } else if (duration.endsWith("H")) {
                base = 60 * 60 * 1000;
            } else if (duration.endsWith("D")) {
                base = 24 * 60 * 60 * 1000;
            } else {
                base = 0;
            }

            if (base > 0) {
                // If the middle text is not a plain integer, the exception is logged and base
                // keeps the one-unit value it held before this multiplication.
                base *= Integer.parseInt(duration.substring(1, (duration.length() - 1)));
            }
        } catch (Exception e1) {
            Log.e(CoreConfig.logTag, "SYNC - BEvent - loadFields() - error with duration", e1);
        }
        return base;
    }

    /**
     * Gives "+P0S" when no end is set. Otherwise it uses whole days only for all-day events that
     * span an exact multiple of 86,400 seconds, so two all-day days give "P2D", and a 90-minute
     * timed event gives "P5400S".
     */
    private String computeDuration() {
        String durationstr = "+P0S";
        if (endTime != 0) {
            long seconds = (endTime - startTime) / 1000;
            if (allDay && (seconds % 86400) == 0) {
                durationstr = "P" + (seconds / 86400) + "D";
            } else {
                durationstr = "P" + seconds + "S";
            }
        }
        return durationstr;
    }

    /**
     * Appends the id as the last path segment of the events URI; commit's direct insert later
     * reads the id back the same way.
     */
    private static Uri getEventUri(long id) {
        return Uri.withAppendedPath(CalendarTools.Events.getUri(), Long.toString(id));
    }

    @Override
    public RepeatRule getRepeat() {
        // Builds a new RepeatRule on each call, or returns null when there is no rule.
        return parseRepeatRule(repeatRule);
    }

    @Override
    public void setRepeat(RepeatRule rule) {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - setRepeat");
        }
        if (rule == null) {
            repeatRule = null;
        } else {
            // The rule is stored already formatted, so getRepeat later parses it back from this
            // string.
            repeatRule = formatRepeatRule(rule);
        }
    }

    @Override
    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        // Each add method delegates to its set method with index 0, so adding to a field replaces
        // its single value. The exception is field 109, where setStringArray appends.
        setBinary(field, 0, attributes, value, offset, length);
    }

    @Override
    public void addBoolean(int stringId, int attributes, boolean flag) {
        setBoolean(stringId, 0, attributes, flag);
    }

    @Override
    public void addDate(int stringId, int attributes, long value) {
        setDate(stringId, 0, attributes, value);
    }

    @Override
    public void addInt(int stringId, int attributes, int value) {
        setInt(stringId, 0, attributes, value);
    }

    @Override
    public void addString(int stringId, int attributes, String string) {
        setString(stringId, 0, attributes, string);
    }

    @Override
    public void addStringArray(int stringId, int attribs, String array[]) {
        setStringArray(stringId, 0, attribs, array);
    }

    /**
     * Categories are not stored, and getCategories always returns null.
     */
    @Override
    public void addToCategory(String category) {
        // accept setting empty categories (we do nothing)
    }

    @Override
    public void commit(IFields ifields, boolean flag) throws PIMException {
        // An id of -1 means the event was never stored, so commit inserts; any other id updates
        // the existing row.
        if (eventId == -1) { // event creation
            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - commit: creating event.");
            }

            // verify if there is an event with the same hash in events hashes
            int eventHashCode = (title + startTime).hashCode();
            if (!TextUtils.isEmpty(title + startTime) && eventList.containsEventHash(eventHashCode)) {
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag, "SYNC - BEvent - save - duplicated event found = "
                            + title + startTime);
                }
                // On a duplicate, nothing is written and eventId stays -1.
                return;
            }

            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - create");
            }
            // A null collector switches every write in this commit to immediate ContentResolver
            // calls.
            IBatchModeCollector batchCollector = eventList.getBatchModeCollector();

            // On creation the row starts with hasAlarm 0; it is raised to 1 below only if a
            // reminder was actually queued or written.
            ContentValues cv = buildContentValues(true, 0);

            // insert event
            if (batchCollector != null) {
                // opId names the set's position in the batch. The reminder and attendee inserts
                // use it as a back reference so they receive the new event's id when the batch
                // runs.
                int opId = batchCollector.startSet();
                // In batch mode eventId takes whatever addInsert returns, and eventUri is left
                // unset.
                eventId = batchCollector.addInsert(
                        ContentProviderOperation.newInsert(CalendarTools.Events.getUri()).withValues(cv).build());
                if (debug) {
                    Log.d(CoreConfig.logTag,
                            "SYNC - BEvent - create: new event created with id " + eventId);
                }

                // write alarms and update event for alarm flag
                if (writeAlarms(batchCollector, opId, true) > 0) {
                    // Needed because the event row was built with hasAlarm 0 before the reminder
                    // existed.
                    ContentValues updCV = new ContentValues(1);
                    updCV.put("hasAlarm", 1);
                    // The back reference replaces selection argument 0 with the id produced by
                    // operation opId, so the "_id=?" match hits the freshly inserted row.
                    batchCollector.addUpdate(ContentProviderOperation.newUpdate(CalendarTools.Events.getUri())
                            .withSelection("_id=?", new String[]{String.valueOf(eventId)})
                            .withSelectionBackReference(0, opId)
                            .withValues(updCV).build());
                }
                // write attendees
                writeAttendees(batchCollector, opId, true);
                // Closes the set opened by startSet after all of the event's operations have been
                // queued.
                batchCollector.endSet();

            } else {
                // A null URI from the provider means the insert failed, and commit throws instead
                // of going on to write reminders or attendees.
                Uri uri = context.getContentResolver().insert(CalendarTools.Events.getUri(), cv);

                if (uri == null) {
                    Log.e(CoreConfig.logTag, "SYNC - BEvent - create: event creation failed");
                    throw new PIMException("impossible to create event", 1);
                }
                // The new id is the last path segment of the returned URI, matching the layout
                // that getEventUri builds.
                eventId = Long.parseLong(uri.getLastPathSegment());
                eventUri = uri;
                if (debug) {
                    Log.d(CoreConfig.logTag,
                            "SYNC - BEvent - create: new event created with id " + eventId);
                }

                // write alarms and update event for alarm flag
                if (writeAlarms(null, -1, true) > 0) {
                    ContentValues updCV = new ContentValues(1);
                    updCV.put("hasAlarm", 1);
                    if (CoreConfig.verbose) {
                        SqlTools.logCall("SYNC - BEvent - ", "create update uri=" + uri,
                                StackTools.getCallerLocation());
                    }
                    // Updates through the URI returned by the insert, so no selection is needed.
                    context.getContentResolver().update(uri, updCV, null, null);
                }

                // write attendees
                writeAttendees(null, -1, true);
            }
        } else { // Modification of an existing event
            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - commit: updating event.");
            }
            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - update event " + eventId);
            }

            // write alarm, update of flag HasAlarm in events will occur later
            // (final update)
            final IBatchModeCollector batchCollector = eventList.getBatchModeCollector();
            // Reminders and attendees are written before the event row so the reminder count can
            // decide the hasAlarm value placed in the final update.
            int alarmCount = writeAlarms(batchCollector, -1, false);

            // write attendees
            writeAttendees(batchCollector, -1, false);

            // Passing -1 as opId is fine here because update mode never uses back references; the
            // event id is already known.
            Uri uri = ContentUris.withAppendedId(CalendarTools.Events.getUri(), eventId);
            ContentValues cv = buildContentValues(false, alarmCount);
            if (batchCollector != null) {
                // In batch mode this update is queued after the reminder and attendee operations
                // added just above.
                batchCollector.addUpdate(ContentProviderOperation.newUpdate(uri).withValues(cv)
                        .build());
            } else {
                if (CoreConfig.verbose) {
                    SqlTools.logCall("SYNC - BEvent - ", "update update uri=" + uri,
                            StackTools.getCallerLocation());
                }
                context.getContentResolver().update(uri, cv, null, null);
            }
        }
    }

    /**
     * Build the values to write for this event
     *
     * @param a_ForCreation True if it is a creation
     * @param alarmCount    Number of alarm set to the event: > 0 == has an alarm, <=0 = no
     *                      alarm
     * @return ContentValues to write in database
     * @throws PIMException
     */
    private ContentValues buildContentValues(boolean a_ForCreation, int alarmCount)
            throws PIMException {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - getContentvalues");
        }
        ContentValues cv = new ContentValues();

        // if creation get the default calendar
        if (a_ForCreation) {
            // A negative default calendar id stops creation with a PIMException before any row is
            // written.
            long calendarId = eventList.getDefaultCalendarId();
            if (calendarId < 0) {
                Log.e(CoreConfig.logTag,
                        "SYNC - BEvent - getContentvalues: for creation, default calendar isn't defined.");
                throw new PIMException("default calendar not defined", 1);
            }
            cv.put("calendar_id", calendarId);
        }

        // On creation, null text fields are left out. On update they are written even when null,
        // so a cleared field also clears the stored column.
        if (title != null || !a_ForCreation) {
            cv.put("title", title);
        }
        if (description != null || !a_ForCreation) {
            cv.put("description", description);
        }
        if (location != null || !a_ForCreation) {
            cv.put("eventLocation", location);
        }
        // A start of 0 is never written; creation only logs a warning and goes on without it.
        if (startTime != 0) {
            cv.put("dtstart", startTime);
        } else if (a_ForCreation) {
            Log.w(CoreConfig.logTag, "SYNC - BEvent - getContentvalues: no DTSTART");
        }

        // The same end/duration completion as in load. It changes endTime or duration on this
        // object, and the checks below depend on it having run first.
        if (endTime == 0 && duration != null) {
            endTime = startTime + durationMillis();
        } else if (endTime != 0 && duration == null) {
            duration = computeDuration();
        }

        // Filling correctly event length
        if (endTime != 0 && repeatRule == null) {
            // Non-repeating events store an explicit end and clear duration.
            cv.put("dtend", endTime);
            cv.putNull("duration");
        }

        // All-day events are pinned to UTC, while timed events get the device's current zone each
        // time values are built.
        cv.put("allDay", allDay ? 1 : 0);
        if (allDay) {
            // all-day events are stored in UTC
            cv.put("eventTimezone", "UTC");
        } else {
            // other events use the device's current timezone
            cv.put("eventTimezone", Time.getCurrentTimezone());
        }

        // Repeating events store a duration and clear dtend. Any repeating event with a nonzero
        // end already has a duration from the completion step above.
        if (duration != null && repeatRule != null) {
            cv.put("duration", duration);
            cv.putNull("dtend");
        }
        if (repeatRule != null || !a_ForCreation) {
            // only set if something (to prevent resetting with null value)
            cv.put("rrule", repeatRule);
        }
        // Any positive count sets the flag. On creation the count is always 0, which is why commit
        // issues its own follow-up update.
        cv.put("hasAlarm", alarmCount > 0 ? 1 : 0);

        return cv;
    }

    /**
     * Get the number of PIM values for the field indicated in argument
     */
    @Override
    public int countValues(int field) {
        // Returns 1 for a present single-valued field and the attendee count for field 109. Empty
        // strings, a 0 instant, an alarm of -2 and unknown ids all count as 0.
        switch (field) {
            case 104: // description
                return description == null || description.length() == 0 ? 0 : 1;

            case 107: // summary
                return title == null || title.length() == 0 ? 0 : 1;

            case 108: // tags
                return tag == null || tag.length() == 0 ? 0 : 1;

            case 103: // location
                return location == null || location.length() == 0 ? 0 : 1;

            case 100: // alarm
                return alarmMinutes == -2 ? 0 : 1;

            case 1100: // repeat rule
                return repeatRule == null || repeatRule.length() == 0 ? 0 : 1;

            case 106: // start
                return startTime == 0 ? 0 : 1;

            case 102: // end
                return endTime == 0 ? 0 : 1;

            case 105: // subtitle
                return subtitle == null || subtitle.length() == 0 ? 0 : 1;
            case 109: // attendee list
                return attendees == null || attendees.isEmpty() ? 0 : attendees.size();
            case 110: // organizer
                return organizer == null || organizer.length() == 0 ? 0 : 1;
            case 111: // url
                return url == null || url.length() == 0 ? 0 : 1;
            case 112: // access level
                return accessLevel == null || accessLevel.length() == 0 ? 0 : 1;
            case 113: // private
                return privateFlag == null || privateFlag.length() == 0 ? 0 : 1;
            case 114: // url flag
                return urlFlag == null || urlFlag.length() == 0 ? 0 : 1;
            default:

                return 0;
        }
    }

    /**
     * Get the type of the field indicated in argument
     */
    @Override
    public int getAttributes(int field, int index)
            throws UnsupportedFieldException {
        // Every field reports attribute 0, whatever id or index is passed.
        return 0;
    }

    @Override
    public byte[] getBinary(int stringId, int index) {
        return null;
    }

    @Override
    public boolean getBoolean(int fieldid, int index) {
        // Only field 1101 (all-day) has a boolean value; every other id yields false.
        switch (fieldid) {
            case 1101: // all day
                return allDay;
        }
        return false;
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    @Override
    public long getDate(int fieldid, int index) {
        // Start (106) and end (102) return the stored milliseconds, and any other id returns 0,
        // which is the same value used for "not set".
        switch (fieldid) {
            case 106: // start
                return startTime;
            case 102: // end
                return endTime;
        }
        return 0;
    }

    /**
     * Get an array containing the list of fields the object
     * contains
     */
    @Override
    public int[] getFields() {
        // The working array holds one slot fewer than the list's supported fields, and the result
        // is trimmed to the fields actually present.
        int[] fields = new int[eventList.getSupportedFields().length - 1];

        // Build the list of event fields
        // Starting with LOCATION
        int nbField = 0;

        // Fields are appended in a fixed order: location, description, subtitle, start, end,
        // summary, rule, alarm, attendees, tags, organizer, url, access level, private, url flag.
        // The all-day field 1101 is never listed.
        if (this.countValues(103) > 0) {
            fields[nbField] = 103;
            nbField++;
        }
        if (this.countValues(104) > 0) {
            fields[nbField] = 104;
            nbField++;
        }
        if (this.countValues(105) > 0) {
            fields[nbField] = 105;
            nbField++;
        }
        if (this.countValues(106) > 0) {
            fields[nbField] = 106;
            nbField++;
        }
        if (this.countValues(102) > 0) {
            fields[nbField] = 102;
            nbField++;
        }
        if (this.countValues(107) > 0) {
            fields[nbField] = 107;
            nbField++;
        }
        if (this.countValues(1100) > 0) {
            fields[nbField] = 1100;
            nbField++;
        }
        if (this.countValues(100) > 0) {
            fields[nbField] = 100;
            nbField++;
        }
        if (this.countValues(109) > 0) {
            fields[nbField] = 109;
            nbField++;
        }
        if (this.countValues(108) > 0) {
            fields[nbField] = 108;
            nbField++;
        }
        if (this.countValues(110) > 0) {
            fields[nbField] = 110;
            nbField++;
        }
        if (this.countValues(111) > 0) {
            fields[nbField] = 111;
            nbField++;
        }
        if (this.countValues(112) > 0) {
            fields[nbField] = 112;
            nbField++;
        }
        if (this.countValues(113) > 0) {
            fields[nbField] = 113;
            nbField++;
        }
        if (this.countValues(114) > 0) {
            fields[nbField] = 114;
            nbField++;
        }

        // return the exact sized fields table
        if (nbField < (eventList.getSupportedFields().length - 1)) {
            // Copies the filled prefix so callers get exactly nbField ids; for example, an event
            // with only a start and a summary yields {106, 107}.
            int[] returnedArray = new int[nbField];
            for (int i = 0; i < returnedArray.length; i++) {
                returnedArray[i] = fields[i];
            }
            return returnedArray;
        } else {
            return fields;
        }
    }

    @Override
    public int getInt(int stringId, int index) {
        switch (stringId) {

            case 100: // alarm, time in seconds
                // The stored minutes are reported as seconds, so an unset alarm of -2 comes out as
                // -120.
                return alarmMinutes * 60;

        }
        return 0;
    }

    /**
     * Returns the list this event belongs to.
     *
     * @see com.vallevel.sync.client.pim.api.Event#getPIMList()
     */
    @Override
    public PIMList getPIMList() {
        return eventList;
    }

    /**
     * Get the string value of the field indicated in argument
     */
    @Override
    public String getString(int field, int index) {
        // Duration is readable under id 1003 even though that id is not in fieldIds. Subtitle
        // (105) falls to the default branch and returns null.
        switch (field) {
            case 103: // location
                return location;
            case 104: // description
                return description;
            case 1100: // repeat rule
                return repeatRule;

            case 107: // summary
                return title;

            case 108: // tags
                return tag;

            case 110: // organizer
                return organizer;

            case 111: // url
                return url;

            case 112: // access level
                return accessLevel;
            
            case 113: // private
                return privateFlag;

            case 114: // url flag
                return urlFlag;


            case 1003: // duration
                return duration;

            default:
                return null;
        }

    }

    /**
     * Retrieve the values for a string-array field.
     */
    @Override
    public String[] getStringArray(int field, int index) {
        // index picks a position in the attendee list; any other field, or a list that was never
        // filled, yields null.
        if (field != 109 || attendees == null) {
            return null;
        }

        // index is a position in the attendee list. An index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        BEventList.TAttendee a = attendees.get(index);
        if (a != null) {
            // The returned array is name, relationship, status, the fixed "YES", type, email, in
            // this order.
            return new String[]{a.name, a.relationship, a.status, "YES",
                    a.type, a.email};
        }
        return null;
    }

    /**
     * Check if the event has been modified
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public int maxCategories() {
        return 0;
    }

    @Override
    public void removeFromCategory(String category) {
        // accept category removing (do nothing)
    }

    @Override
    public void removeValue(int field, int index) {
    }

    @Override
    public void setBinary(int stringid, int index, int attributes, byte[] value, int offset, int length) {
        if (debug) {
            Log.v(CoreConfig.logTag, "SYNC - BEvent - setBinary do NOTHING");
        }

    }

    @Override
    public void setBoolean(int fieldid, int index, int attributes, boolean flag) {
        // Only the all-day flag is settable here; other ids are ignored.
        switch (fieldid) {
            case 1101: // all day
                allDay = flag;
                break;
        }
    }

    @Override
    public void setDate(int fieldid, int index, int attributes, long value) {
        // Values are stored as given in milliseconds; ids other than start and end are ignored.
        switch (fieldid) {
            case 106: // start
                startTime = value;
                break;
            case 102: // end
                endTime = value;
                break;
        }
    }

    @Override
    public void setInt(int stringId, int index, int attributes, int value) {
        switch (stringId) {
            case 100: // alarm, time in seconds
                // The incoming value is in seconds and is cut to whole minutes, so 90 becomes 1
                // and 59 becomes 0. Any call for id 100 also turns hasAlarm on.
                hasAlarm = true;
                alarmMinutes = value / 60;
                break;
        }

    }

    @Override
    public void setString(int stringId, int index, int attributes, String aString) {
        // Location, description and summary are trimmed, so a null string for those ids throws
        // NullPointerException. Tags and rules are stored as given.
        switch (stringId) {
            case 103: // location
                location = aString.trim();
                break;

            case 104: // description
                description = aString.trim();
                break;

            case 1100: // repeat rule
                // Unlike load and setRepeat, the rule string is kept exactly as received, without
                // a parse-and-format pass.
                repeatRule = aString;
                break;

            case 107: // summary
                title = aString.trim();
                break;

            case 108: // tags
                tag = aString;
                break;
        }
    }

    /**
     * Set the elements for a string-array field.
     */
    @Override
    public void setStringArray(int stringId, int index, int attr, String values[]) {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - setStringArray " + Arrays.toString(values));
        }
        // Only field 109 is handled, and each call appends one attendee built from values; the
        // index argument is ignored.
        if (stringId != 109) {
            return;
        }

        // The first attendee creates the list and marks the event as having attendees, which tells
        // writeAttendees to write them.
        if (this.attendees == null) {
            hasAttendees = true;
            attendees = new ArrayList<BEventList.TAttendee>();
        }

        // TAttendee is an inner class of BEventList, so it is created against this event's list
        // instance.
        BEventList.TAttendee anAttendee = eventList.new TAttendee(values);

        attendees.add(anAttendee);

    }

    @Override
    public String getId() {
        // Returns "-1" for an event that has not been committed yet.
        return Long.toString(eventId);
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public int hashCode() {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - hashCode: " + toString());
        }

        // start with summary
        int hashCode =
                BUtils.hashWithSeed(BUtils.hashWithSeed(BUtils.hashWithSeed(-1, title), description), location);
        // Each mix depends on the previous value, so the order of fields here determines the
        // result; reordering changes every hash.
        hashCode = BUtils.mixHashBits(hashCode, Long.valueOf(startTime).hashCode());
        hashCode = BUtils.mixHashBits(hashCode, Long.valueOf(endTime).hashCode());
        hashCode = BUtils.mixHashBits(hashCode, allDay ? 1 : 0);
        hashCode = BUtils.hashWithSeed(hashCode, duration);
        hashCode = BUtils.hashWithSeed(hashCode, repeatRule);
        hashCode = BUtils.mixHashBits(hashCode, alarmMinutes);

        // Attendees are mixed in list order, so the same attendees in another order give a
        // different hash.
        if (attendees != null && !attendees.isEmpty()) {
            for (BEventList.TAttendee attendee : attendees) {
                hashCode = BUtils.mixHashBits(hashCode, attendee.hashCode());
            }
        }

        hashCode = BUtils.hashWithSeed(hashCode, tag);

        // A null url or organizer is skipped rather than hashed, unlike tag, which is passed
        // through even when null.
        if (url != null) {
            hashCode = BUtils.hashWithSeed(hashCode, url);
        }
        if (organizer != null) {
            hashCode = BUtils.hashWithSeed(hashCode, organizer);
        }

        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - hashCode() = " + hashCode);
        }
        return hashCode;
    }

    private RepeatRule parseRepeatRule(String s) {
        // Returns null for a null string. Otherwise it fills a RepeatRule from the keys it finds:
        // frequency in slot 0, until in 64, interval in 128, count in 32, plus weekdays, week, day
        // and month according to the frequency.
        RepeatRule repeat = null;
        if (s != null) {
            repeat = new RepeatRule();
            // The frequency value runs from after "FREQ=" up to the next ';' or to the end of the
            // string. Values other than the four listed leave slot 0 unset.
            int at = s.indexOf("FREQ=");
            if (at >= 0) {
                // stuff up to the next semicolon
                int stop = s.indexOf(";", at);
                String kind = s.substring(at + 5, stop == -1 ? s.length() : stop);
                if (kind.equalsIgnoreCase("DAILY")) {
                    repeat.setInt(0, 16);
                } else if (kind.equalsIgnoreCase("WEEKLY")) {
                    repeat.setInt(0, 17);
                } else if (kind.equalsIgnoreCase("MONTHLY")) {
                    repeat.setInt(0, 18);
                } else if (kind.equalsIgnoreCase("YEARLY")) {
                    repeat.setInt(0, 19);
                }
            }

            at = s.indexOf("UNTIL=");
            if (at >= 0) {
                int stop = s.indexOf(";", at);
                if (stop == -1) {
                    stop = s.length();
                }
                String date = s.substring(at + 6, stop == -1 ? s.length() : stop);
                // A date-only value of eight characters gets a midnight UTC time suffix so that
                // parseTimestamp always receives a full timestamp.
                if (date.length() == 8) {
                    date = date + "T000000Z";
                }

                repeat.setDate(64, BUtils.parseTimestamp(date).getTime());
            }

            // A missing INTERVAL is stored as 1, and formatRepeatRule omits intervals of 1 or
            // less, so the default does not reappear in the output.
            at = s.indexOf("INTERVAL=");
            if (at >= 0) {
                int stop = s.indexOf(";", at);
                if (stop == -1) {
                    stop = s.length();
                }
                String amount = s.substring(at + 9, stop == -1 ? s.length() : stop);
                repeat.setInt(128, Integer.parseInt(amount));
            } else {
                repeat.setInt(128, 1);
            }

            // A COUNT value that is not a plain integer throws NumberFormatException out of this
            // method.
            at = s.indexOf("COUNT=");
            if (at >= 0) {
                int stop = s.indexOf(";", at);
                if (stop == -1) {
                    stop = s.length();
                }
                String amount = s.substring(at + 6, stop == -1 ? s.length() : stop);
                repeat.setInt(32, Integer.parseInt(amount));
            }

            // specifics depend on the kind
            switch (repeat.getInt(0)) {
                case 16: // daily
                    break;

                case 17: // weekly
                    // Weekly rules OR the bits of every listed day. For example, "BYDAY=MO,WE"
                    // gives 0x8000 | 0x2000 = 0xA000; unknown codes add nothing, and an
                    // all-unknown list leaves slot 2 unset.
                    at = s.indexOf("BYDAY=");
                    if (at >= 0) {
                        int stop = s.indexOf(";", at);
                        String days = s.substring(at + 6, stop == -1 ? s.length() : stop);
                        int dayMask = 0;
                        for (String day : days.split(",")) {
                            dayMask |= weekdayMask(day);
                        }
                        if (dayMask > 0) {
                            repeat.setInt(2, dayMask);
                        }
                    }
                    break;

                case 18: // monthly
                    // For monthly rules a BYMONTHDAY value takes precedence, and BYDAY is read
                    // only when BYMONTHDAY is absent.
                    at = s.indexOf("BYMONTHDAY=");
                    if (at >= 0) {
                        int stop = s.indexOf(";", at);
                        String day = s.substring(at + 11, stop == -1 ? s.length() : stop);
                        if (day != null && day.length() > 0) {
                            repeat.setInt(1, Integer.valueOf(day));
                        }
                    } else {
                        at = s.indexOf("BYDAY=");
                        if (at >= 0) {
                            int stop = s.indexOf(";", at);
                            String days = s.substring(at + 6, stop == -1 ? s.length() : stop);
                            // Each entry is expected to look like an ordinal followed by a
                            // two-letter day code, for example "-1SU" or "2MO". A bare "MO" has no
                            // ordinal, so no week is set for it.
                            // When there are several entries, each one overwrites fields 16 and 2,
                            // so the last entry wins.
                            for (String day : days.split(",")) {
                                // get the week number in front of the day code
                                int first = day.length() > 2 ? Integer
                                        .parseInt(day.substring(0, (day.length() - 2))) : 0;
                                int weekBit;
                                // Ordinals 1 to 5 map to bits 1 to 16 and -1 to -5 map to bits 32
                                // to 512. For example, "-1SU" gives ordinal -1, week bit 32 and
                                // Sunday's 0x10000. Any other ordinal gives 0.
                                switch (first) {
                                    case 1:
                                        weekBit = 1;
                                        break;
                                    case 2:
                                        weekBit = 2;
                                        break;
                                    case 3:
                                        weekBit = 4;
                                        break;
                                    case 4:
                                        weekBit = 8;
                                        break;
                                    case 5:
                                        weekBit = 16;
                                        break;
                                    case -1:
                                        weekBit = 32;
                                        break;
                                    case -2:
                                        weekBit = 64;
                                        break;
                                    case -3:
                                        weekBit = 128;
                                        break;
                                    case -4:
                                        weekBit = 256;
                                        break;
                                    case -5:
                                        weekBit = 512;
                                        break;
                                    default:
                                        weekBit = 0;
                                        break;
                                }
                                repeat.setInt(16, weekBit);
                                repeat.setInt(2,
                                        weekdayMask(day
                                                .substring(day.length() - 2, day.length())));
                            }
                        }
                    }
                    break;

                case 19: // yearly
                    // Yearly rules may carry both a day of month and a month; each is read
                    // independently of the other.
                    at = s.indexOf("BYMONTHDAY=");
                    if (at >= 0) {
                        int stop = s.indexOf(";", at);
                        String day = s.substring(at + 11, stop == -1 ? s.length() : stop);
                        if (day != null && day.length() > 0) {
                            repeat.setInt(1, Integer.valueOf(day));
                        }
                    }
                    at = s.indexOf("BYMONTH=");
                    if (at >= 0) {
                        int stop = s.indexOf(";", at);
                        String month = s.substring(at + 8, stop == -1 ? s.length() : stop);
                        if (month != null && month.length() > 0) {
                            repeat.setInt(8,
                                    BEventObjectEncoder.monthToMask(Integer.valueOf(month)));
                        }
                    }
                    break;
            }
        }
        return repeat;
    }

    /**
     * Case-insensitive lookup of a two-letter code; an unrecognised code returns 0.
     */
    private static int weekdayMask(String s) {
        int mask = 0;
        for (int ii = 0; ii < weekdayCodes.length; ++ii) {
            if (s.equalsIgnoreCase(weekdayCodes[ii])) {
                mask = weekdayBits[ii];
                break;
            }
        }
        return mask;
    }

    /**
     * Writes keys in a fixed order: FREQ, UNTIL, INTERVAL, COUNT, BYDAY, BYMONTHDAY, BYMONTH. For
     * example, frequency 17, interval 2 and weekday mask 0xA000 give
     * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
     */
    private String formatRepeatRule(RepeatRule r) {
        StringBuilder b;

        int freq = r.getInt(0);
        long until = r.getDate(64);
        int interval = r.getInt(128);
        int weekdays = r.getInt(2);
        int day = r.getInt(1);
        int week = r.getInt(16);
        int months = r.getInt(8);
        int count = r.getInt(32);

        // With no frequency the whole rule is dropped, and callers store null as the rule.
        if (freq == 0) {
            // no frequency, no rule
            return null;
        }

        b = new StringBuilder();
        b.append("FREQ=");
        switch (freq) {
            case 16:
                b.append("DAILY");
                break;

            case 17:
                b.append("WEEKLY");
                break;

            case 18:
                b.append("MONTHLY");
                break;

            case 19:
                b.append("YEARLY");
                break;
        }

        // The until instant is written through formatCompactTimestamp; 0 means no end date.
        if (until != 0) {
            b.append(';');
            b.append("UNTIL=").append(BUtils.formatCompactTimestamp(until));
        }

        if (interval > 1) {
            b.append(';');
            b.append("INTERVAL=").append(interval);
        }

        // A count of 0 means no count was set, so it is not written.
        if (count > 0) {
            b.append(';');
            b.append("COUNT=").append(count);
        }

        if (weekdays != 0) {
            b.append(';');
            b.append("BYDAY=");
            // Only the lowest set week bit is written as the ordinal, so 32 | 64 produces just
            // "-1". The ordinal then prefixes the whole day list.
            if (week != 0) {
                if ((week & 1) != 0) {
                    b.append(1);
                } else if ((week & 2) != 0) {
                    b.append(2);
                } else if ((week & 4) != 0) {
                    b.append(3);
                } else if ((week & 8) != 0) {
                    b.append(4);
                } else if ((week & 0x10) != 0) {
                    b.append(5);
                } else if ((week & 0x20) != 0) {
                    b.append(-1);
                } else if ((week & 0x40) != 0) {
                    b.append(-2);
                } else if ((week & 0x80) != 0) {
                    b.append(-3);
                } else if ((week & 0x100) != 0) {
                    b.append(-4);
                } else if ((week & 0x200) != 0) {
                    b.append(-5);
                }
            }
            // With week bit 32 and Sunday's mask, this completes "BYDAY=-1SU", the same text
            // parseRepeatRule reads back for monthly rules.
            appendWeekdays(weekdays, b);
        }

        if (day != 0) {
            b.append(';');
            b.append("BYMONTHDAY=").append(day);
        }

        if (months != 0) {
            b.append(';');
            b.append("BYMONTH=");
            appendMonth(months, b);
        }

        return b.toString();
    }

    /**
     * Writes day codes in Monday-to-Sunday order, separated by commas; the boolean records whether
     * a code has already been written. Mask 0x8000 | 0x10000 gives "MO,SU".
     */
    private static void appendWeekdays(int weekdays, StringBuilder b) {
        boolean first = false;
        for (int ii = 0; ii < weekdayBits.length; ++ii) {
            if ((weekdayBits[ii] & weekdays) != 0) {
                if (first) {
                    b.append(',');
                } else {
                    first = true;
                }
                b.append(weekdayCodes[ii]);
            }
        }
    }

    /**
     * Writes only the first (lowest) month found in the mask, so a mask with several months keeps
     * just one.
     */
    private static void appendMonth(int months, StringBuilder b) {
        for (int ii = 1; ii < monthBits.length; ++ii) {
            if ((monthBits[ii] & months) != 0) {
                b.append(ii);
                break;
            }
        }
    }

    /**
     * Replaces any attendees held in memory with the stored ones for eventId; the loop below only
     * logs them.
     */
    private void readAttendees() {
        // retrieve attendees associated to this event
        this.attendees = eventList.getAttendees(eventId);
        if (debug) {
            Log.d(CoreConfig.logTag,
                    "SYNC - BEvent - readAttendeeFromDb: finding associated attendees for event " + eventId);
        }

        for (BEventList.TAttendee a : attendees) {
            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - Attendee : " + a);
            }
        }
    }

    /**
     * Write alarms in DB
     *
     * @param batchCollector Batch collector in case of use of batch mode, otherwise null
     * @param opId           Index in batch mode (ignored if batchCollector is null)
     * @param a_ForCreation  True if it is a creation
     * @return Number of reminders to write
     */
    private int writeAlarms(IBatchModeCollector batchCollector, int opId, boolean a_ForCreation) {

        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - writeAlarmToDb: addition of a reminder with minutes = " + alarmMinutes);
        }

        // Creation writes at most one reminder, and only when hasAlarm is set.
        if (a_ForCreation) { // if event has to be created, only insertion is allowed

            if (debug) {
                Log.d(CoreConfig.logTag, "SYNC - BEvent - writeAlarmToDb: creation mode");
            }
            if (hasAlarm) { // if event need to have an alarm, we write it
                if (debug) {
                    Log.d(CoreConfig.logTag, "SYNC - BEvent - writeAlarmToDb: inserting new alarm.");
                }
                ContentValues cv = new ContentValues();
                // In batch mode this event_id is overridden by the back reference to opId, because
                // the id is unknown until the batch runs.
                cv.put("event_id", eventId);
                cv.put("minutes", alarmMinutes);
                cv.put("method", CalendarTools.Reminders.defaultMethod);
                if (batchCollector != null) {
                        batchCollector.addInsert(
                            ContentProviderOperation.newInsert(CalendarTools.Reminders.getUri())
                                    .withValues(cv)
                                    .withValueBackReference("event_id", opId)
                                    .build());
                } else {
                    if (CoreConfig.verbose) {
                        SqlTools.logCall("SYNC - BEvent - ", "update update",
                                StackTools.getCallerLocation());
                    }
                    context.getContentResolver().insert(CalendarTools.Reminders.getUri(), cv);
                }
                // The return value tells commit how many reminders exist, which decides the
                // hasAlarm flag.
                return 1;
            } else { // if event hasn't an alarm, alarm wont b inserted
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag, "SYNC - BEvent - writeAlarmToDb: no alarm to set.");
                }
            }
        } else { // else if event has to be updated
            // get current set of alarms from database for the given event ID
            List<BEventList.TAlarm> l_AlarmsFromDB = eventList.getAlarms(eventId);

            // if alarms found for the current event, do the corresponding action
            if (l_AlarmsFromDB != null && !l_AlarmsFromDB.isEmpty()) {
                // i becomes the return value of this branch, the number of reminders left for the
                // event.
                int i = 0;
                // Without an alarm, only the first stored reminder is deleted and any further ones
                // stay, so the result is the stored count minus one.
                if (!hasAlarm) { // event without alarm
                    // we need to remove the first alarm from database
                    String[] vals = new String[]{String.valueOf(l_AlarmsFromDB.get(0).id)};
                    if (batchCollector != null) {
                        batchCollector.addDelete(
                                ContentProviderOperation.newDelete(CalendarTools.Reminders.getUri())
                                        .withSelection("_id=?", vals).build());
                    } else {
                        int deleteResult = context.getContentResolver().delete(CalendarTools.Reminders.getUri(),
                                "_id=?", vals);
                        if (debug) {
                            Log.d(CoreConfig.logTag,
                                    "SYNC - BEvent - writeAlarmToDb: number of deleted alarms: " + deleteResult);
                        }
                    }
                    i = l_AlarmsFromDB.size() - 1;
                } else { // case remaining, when event has to be updated and has an alarm
                    // remove all alarms of the event, then write them again
                    String[] sArray = new String[]{String.valueOf(eventId)};
                    // With an alarm, all stored reminders are deleted and then rewritten. The
                    // first keeps its method but takes the current alarmMinutes; the others are
                    // restored unchanged.
                    if (batchCollector != null) {
                        batchCollector.addDelete(
                                ContentProviderOperation.newDelete(CalendarTools.Reminders.getUri())
                                        .withSelection("event_id=?", sArray).build());
                    } else {
                        int deletedCount = context.getContentResolver().delete(CalendarTools.Reminders.getUri(),
                                "event_id=?", sArray);
                        if (debug) {
                            Log.d(CoreConfig.logTag,
                                    "SYNC - BEvent - writeAlarmToDb: ... first: alarms deleted = " + deletedCount);
                        }
                    }

                    // Update alarms structure
                    l_AlarmsFromDB.get(0).minutes = alarmMinutes;

                    // These inserts use no back reference; eventId is already the real row id in
                    // update mode.
                    for (; i < l_AlarmsFromDB.size(); i++) {
                        BEventList.TAlarm currentAlarmFromscan = l_AlarmsFromDB.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("event_id", this.eventId);
                        cv.put("minutes", currentAlarmFromscan.minutes);
                        cv.put("method", currentAlarmFromscan.method);
                        if (batchCollector != null) {
                            batchCollector.addInsert(ContentProviderOperation.newInsert(CalendarTools.Reminders.getUri()).withValues(cv).build());
                        } else {
                            context.getContentResolver().insert(CalendarTools.Reminders.getUri(), cv);
                        }
                    }
                    // Every stored reminder was rewritten, so the count equals the stored list
                    // size.
                    i = l_AlarmsFromDB.size();
                }
                return i;
            } else { // no current alarms for the event, we can insert the
                // extracted one in database.
                if (hasAlarm) { // add the alarm
                    // With nothing stored, a single reminder is inserted using the current minutes
                    // and the default method.
                    ContentValues cv = new ContentValues();
                    cv.put("event_id", eventId);
                    cv.put("minutes", alarmMinutes);
                    cv.put("method", CalendarTools.Reminders.defaultMethod);
                    if (batchCollector != null) {
                        batchCollector.addInsert(
                                ContentProviderOperation.newInsert(CalendarTools.Reminders.getUri())
                                        .withValues(cv).build());
                    } else {
                        context.getContentResolver().insert(CalendarTools.Reminders.getUri(), cv);
                    }
                    return 1;
                }
            }
        }
        // Reached when no reminder was written and none remains.
        return 0;
    }

    /**
     * Save an event attendees in database or add it to the batch collector
     *
     * @param batchCollector Batch collector in case of use of batch mode, otherwise null
     * @param opId           Index in batch mode (ignored if batchCollector is null)
     * @param a_ForCreation  True if it is a creation
     */
    private void writeAttendees(IBatchModeCollector batchCollector, int opId, boolean a_ForCreation) {
        if (debug) {
            Log.d(CoreConfig.logTag, "SYNC - BEvent - writeAttendeeToDb: addition of a attendee a_ForCreation = " + a_ForCreation
                    + ", hasAttendee = " + hasAttendees);
        }
        // On creation, attendees are only inserted; in batch mode each insert takes event_id from
        // the back reference to opId.
        if (a_ForCreation) { // if event has to be created, only insertion is
            // allowed

            if (hasAttendees) {
                // we write attendees
                for (BEventList.TAttendee a : attendees) {
                    // The id passed here is -1 in batch mode, since the back reference supplies
                    // the real value.
                    ContentValues content = a.toContentValues(String.valueOf(eventId));
                    if (batchCollector != null) {
                        batchCollector.addInsert(
                                ContentProviderOperation.newInsert(CalendarTools.Attendees.getUri())
                                        .withValues(content)
                                        .withValueBackReference("event_id", opId).build());
                    } else {
                        context.getContentResolver()
                                .insert(CalendarTools.Attendees.getUri(), content);
                    }
                }
            }
        } else { // else if event has to be updated
            // get current set of attendees from database for the given event ID

            List<BEventList.TAttendee> l_AttendeesFromDB = eventList.getAttendees(eventId);
            // When the event has no attendees, every stored attendee row for it is deleted in one
            // operation.
            if (!hasAttendees) { // event without attendee
                // in case there were attendees in DB, delete them
                if (!l_AttendeesFromDB.isEmpty()) {
                    String[] args = {String.valueOf(eventId)};
                    if (batchCollector != null) {
                        batchCollector.addDelete(
                                ContentProviderOperation.newDelete(CalendarTools.Attendees.getUri())
                                        .withSelection("event_id=?", args).build());
                    } else {
                        context.getContentResolver().delete(CalendarTools.Attendees.getUri(),
                                "event_id=?", args);
                    }
                }
            } else if (attendees != null) { // to update (or create if there is no attendee in DB)
                // Nothing is stored yet, so every attendee is inserted without any comparison.
                if (l_AttendeesFromDB.isEmpty()) {
                    // add event attendees in database
                    for (int i = 0, e = attendees.size(); i < e; i++) {
                        BEventList.TAttendee currentAttendeeFromscan = attendees.get(i);
                        ContentValues cv = currentAttendeeFromscan.toContentValues(String.valueOf(eventId));
                        if (batchCollector != null) {
                            batchCollector.addInsert(
                                    ContentProviderOperation.newInsert(CalendarTools.Attendees.getUri())
                                            .withValues(cv).build());
                        } else {
                            context.getContentResolver()
                                    .insert(CalendarTools.Attendees.getUri(), cv);
                        }
                    }
                } else { // to update
                    // List to remove
                    ArrayList<BEventList.TAttendee> l_AttendeesToRemove = new ArrayList<BEventList.TAttendee>(
                            l_AttendeesFromDB);
                    // List to insert or update
                    ArrayList<BEventList.TAttendee> l_AttendeesToAdd = new ArrayList<BEventList.TAttendee>(
                            attendees);
                    // List to check
                    ArrayList<BEventList.TAttendee> l_AttendeesToCheck = new ArrayList<BEventList.TAttendee>(
                            l_AttendeesFromDB);

                    // list of emails for each part
                    ArrayList<String> l_MailsFromDB = new ArrayList<String>();

                    // emails of the attendees found in database
                    for (BEventList.TAttendee a : l_AttendeesToCheck) {
                        // The email lists let an attendee that changed, but kept its address,
                        // become an update instead of a delete plus insert.
                        l_MailsFromDB.add(a.email);
                    }

                    ArrayList<String> l_MailsFromEventAttendeeList = new ArrayList<String>();

                    // emails of the attendees of this event
                    for (BEventList.TAttendee a : l_AttendeesToAdd) {
                        l_MailsFromEventAttendeeList.add(a.email);
                    }

                    // define attendees to insert, update, remove
                    l_AttendeesToRemove.removeAll(l_AttendeesToAdd);
                    // After these two removals, attendees equal on both sides drop out with no
                    // operation. For example, stored {A, B} and current {B, C'} leave A to remove
                    // and C' to add.
                    l_AttendeesToAdd.removeAll(l_AttendeesFromDB);

                    for (BEventList.TAttendee a : l_AttendeesToAdd) {
                        // A current attendee whose email is already stored updates the row matched
                        // by event id and email; otherwise it is inserted.
                        if (l_MailsFromDB.contains(a.email)) {
                            if (debug) {
                                Log.d(CoreConfig.logTag,
                                        "SYNC - BEvent - writeAttendeeToDb: UPDATE attendee " + a.email);
                            }
                            String[] args = new String[]{String.valueOf(eventId), a.email};
                            ContentValues cv = a.toContentValues(String.valueOf(eventId));
                            if (batchCollector != null) {
                                batchCollector.addUpdate(
                                        ContentProviderOperation.newUpdate(CalendarTools.Attendees.getUri())
                                                .withValues(cv)
                                                .withSelection("event_id=? AND attendeeEmail=?", args)
                                                .build());
                            } else {
                                context.getContentResolver().update(CalendarTools.Attendees.getUri(),
                                        cv,
                                        "event_id=? AND attendeeEmail=?",
                                        args);
                            }

                        } else {
                            if (debug) {
                                Log.d(CoreConfig.logTag,
                                        "SYNC - BEvent - writeAttendeeToDb: INSERT attendee "
                                                + a.email);
                            }
                            ContentValues cv = a.toContentValues(String.valueOf(eventId));
                            if (batchCollector != null) {
                                batchCollector.addInsert(
                                        ContentProviderOperation.newInsert(CalendarTools.Attendees.getUri())
                                                .withValues(cv).build());
                            } else {
                                context.getContentResolver()
                                        .insert(CalendarTools.Attendees.getUri(), cv);
                            }
                        }
                    }
                    // Stored attendees still present by email were handled as updates above, so
                    // only those with no current email match are deleted.
                    for (BEventList.TAttendee a : l_AttendeesToRemove) {
                        if (debug) {
                            Log.d(CoreConfig.logTag,
                                    "SYNC - BEvent - writeAttendeeToDb: DELETE attendee " + a.email);
                        }
                        /**
                         * Avoid to delete duplicate attendees
                         */
                        if (!l_MailsFromEventAttendeeList.contains(a.email)) {
                            // if no attendee of this event has the same mail
                            // address, we can remove it. Else, the first loop
                            // has updated it.
                            String[] args = new String[]{String.valueOf(eventId), a.email};
                            if (batchCollector != null) {
                                batchCollector.addDelete(
                                        ContentProviderOperation.newDelete(CalendarTools.Attendees.getUri())
                                                .withSelection("event_id=? AND attendeeEmail=?", args)
                                                .build());
                            } else {
                                context.getContentResolver().delete(CalendarTools.Attendees.getUri(),
                                        "event_id=? AND attendeeEmail=?",
                                        args);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public long getAccountId() {
        // Always 0; no account id is tracked for events here.
        return 0;
    }

}
