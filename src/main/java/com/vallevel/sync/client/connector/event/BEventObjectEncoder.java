/*
 * Converts calendar events between the item model (an Event with its RepeatRule) and vCalendar 1.0
 * VEVENT text, on top of the generic BPimObjectEncoder. When encoding, encode fixes the entry type
 * from the untimed flag and the repeat rule, getFilledFields adds the synthetic ids 1101 and 1103
 * to the item's fields, and getFieldString renders the dates, the alarm, the compact recurrence
 * text and the exception dates. The recurrence field 109 is written as one line by writeField,
 * appendParams and writeFieldValue. When decoding, the overridden setters share startDate,
 * endDate, alarmTime, untimed and itemType, so values can arrive in different orders: an alarm may
 * come before its start, and the untimed flag may come after the dates. setRRule and its parse
 * helpers turn the compact recurrence text back into RepeatRule fields, in the same form
 * getRRuleString produces.
 */
package com.vallevel.sync.client.connector.event;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.BPimObjectEncoder;
import com.vallevel.sync.client.pim.BVObjectEncoder;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.tools.BUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * The fields below hold state for one item at a time. encode sets and clears them around the base
 * class pass, and the setters fill them while decoding. hasEndDate is written by getFilledFields
 * and read by countValues, getAttributes and getFieldString, so it always describes the item whose
 * field list was built last.
 */
public class BEventObjectEncoder extends BPimObjectEncoder {

    /**
     * The left operand is false, so debug logging is on exactly when BPimConnector.LOCAL_DEBUG is
     * true.
     */
    private static final boolean localDebug = false || BPimConnector.LOCAL_DEBUG;

    /**
     * Start index of start date field.
     */
    private int startIndex;

    /**
     * Start date. Needed because alarm has to be set.
     */
    private String startDate;

    /**
     * True if end date has to be taken into consideration.
     */
    protected boolean hasEndDate;

    /**
     * Alarm time to be set when start date is set. Needed because start date
     * must be set before alarm.
     */
    private String alarmTime;

    /**
     * Alarm index in arrays.
     */
    private int alarmIndex;

    /**
     * This will indicate if an event is an untimed event or not.
     */
    private boolean untimed;

    /**
     * End date for add(). Because we need to add DTSTART first.
     */
    private String endDate;

    /**
     * End date array index.
     */
    private int endIndex;

    /**
     * Entry type of this event (untimed, all day or no all day.)
     */
    private int itemType;

    /**
     * Creates a new event encoder class with the given parameters.
     * 
     * @param a_VList
     *            vList of the event.
     * @param a_RecognizersMap
     *            the recognizers.
     */
    public BEventObjectEncoder(PIMList a_VList, Map<String,String> a_RecognizersMap) {
        // The header and footer wrap every encoded item in a VCALENDAR 1.0 block holding one
        // VEVENT, each line ended by CR LF. The numeric arguments and the recognizers map go to
        // the base class unchanged.
        super(a_VList, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n",
                "END:VEVENT\r\nEND:VCALENDAR\r\n", 101, 201, 202, 200, a_RecognizersMap);
    }

    /**
     * Field set of the encoder: the calendar entry fields of AndroidDevice.registerFields (type 1).
     */
    @Override
    protected final int getVersion() {
        return 1;
    }

    @Override
    protected final String getObjectId() {
        // The object id is the same string as the data name, "eventinfos".
        return getDataName();
    }

    /**
     * Month-in-year mask of a month (1 January ... 12 December): January is 0x20000 and each
     * following month doubles it.
     */
    public static int monthToMask(Integer month) {
        // Shifts the January bit left once for each month after it: month 6 gives 0x20000 << 5 =
        // 0x400000, the same value getMonthInYearMask returns for 6. There is no range check, and
        // a null month throws NullPointerException when it is unboxed.
        return 0x20000 << (month.intValue() - 1);
    }

    @Override
    protected final int getObjectTypeId() {
        return 105;
    }

    @Override
    protected final String getDataName() {
        return "eventinfos";
    }

    @Override
    public final byte[] encode(PIMItem a_Item) throws SyncException{
        // pimItem has to be set before getItemType runs, because getItemType reads the untimed
        // flag and the repeat rule from it.
        pimItem = a_Item;
        startDate = null;
        endDate = null;
        alarmTime = null;
        // itemType is computed once per item here and read by getFieldString for every date field
        // and for the 1101 and 1103 values.
        itemType = getItemType();
        byte[] l_Data = super.encode(a_Item);
        // Reset after the pass, together with startDate and endDate. alarmTime is cleared only on
        // entry, so it keeps its last value until the next encode.
        itemType = 0;
        startDate = null;
        endDate = null;
        return l_Data;
    }

    @Override
    protected final int getItemType() {
        // The entry type comes from the untimed flag and the repeat rule. Timed events are type 1.
        // Untimed events repeating with frequency 19 and interval 1 are type 2. Every other
        // untimed event is type 3; for example, an untimed event without a repeat rule is type 3.
        // A null item gives 0.
        if (pimItem == null) {
            return 0;
        }
        int l_ItemType;

        // Only index 0 of the untimed flag is read.
        boolean l_Untimed = pimItem.getBoolean(1101, 0);

        if (l_Untimed) {
            // The cast requires every item given to this encoder to be an Event. Any other PIMItem
            // throws ClassCastException here and in the other methods that cast.
            RepeatRule l_RRule = ((Event) pimItem).getRepeat();
            // yearly repetition with an interval of 1
            if ((l_RRule != null) && (l_RRule.getInt(0) == 19)
                    && (l_RRule.getInt(128) == 1)) {
                l_ItemType = 2;
            }
            else {
                l_ItemType = 3;
            }
        } else {
            l_ItemType = 1;
        }

        if (localDebug) {
            Log.d(CoreConfig.logTag, "BEventObjectEncoder - getItemType() - ITEM TYPE: "
                    + CLIENTENUM.DatabaseTypeId.getDatabaseTypeName(l_ItemType));
        }
        return l_ItemType;
    }

    @Override
    protected final int[] getFilledFields() {
        // Returns the item's field ids plus the synthetic 1101 and 1103, which the item does not
        // list but getFieldString and countValues always supply. For example, {106, 100} becomes
        // {106, 100, 1101, 1103}. A null field list is returned as null, and hasEndDate stays
        // false.
        int[] l_Ret = pimItem.getFields();
        // Reset on every call so the flag reflects only the field list being built now.
        hasEndDate = false;
        if (l_Ret != null) {
            int[] l_NewRet = new int[l_Ret.length + 2];
            for (int i = 0; i < l_Ret.length; i++) {
                if (l_Ret[i] == 102) {
                    hasEndDate = true;
                }
                l_NewRet[i] = l_Ret[i];
            }
            l_NewRet[l_Ret.length] = 1101;
            l_NewRet[l_Ret.length + 1] = 1103;
            l_Ret = l_NewRet;
            // When 102 is not listed but hasFieldValue(102, 0) reports a value, 102 is appended.
            // hasEndDate stays false on this path, so countValues still reports one 102 value and
            // getFieldString derives the end from the start.
            if (!hasEndDate && hasFieldValue(102, 0)) {
                if (localDebug) {
                    Log.d(CoreConfig.logTag, "BEventObjectEncoder - getFilledFields adding field END if supported");
                }
                l_NewRet = new int[l_Ret.length + 1];
                for (int i = 0; i < l_Ret.length; i++) {
                    l_NewRet[i] = l_Ret[i];
                }
                l_NewRet[l_Ret.length] = 102;
                l_Ret = l_NewRet;
            }
        }
        return l_Ret;
    }

    @Override
    protected final boolean parseField(byte[] a_Data, BVObjectEncoder.TField a_Field) throws SyncException{
        // After the base parse, a field of type 109 has its value start moved. The loop walks back
        // from two bytes before the field end until it reaches a carriage return or index 0. Every
        // ';' it passes overwrites start, so start ends just after the first ';' on that line. For
        // a line "P;A=1;B=2", the value then starts at "A=1;B=2".
        boolean l_Ret = super.parseField(a_Data, a_Field);
        if (getFieldType(a_Field.id) == 109) {
            // RRULE parser

            // Only parse the last part of the RRULE; this part contains the
            // recurrence value
            for (int l_P = a_Field.end - 2; (l_P >= 0) && (a_Data[l_P] != '\r'); l_P--) {
                if (a_Data[l_P] == ';') {
                    a_Field.start = l_P + 1;
                }
            }
        }
        return l_Ret;
    }

    @Override
    protected final boolean isMultiValueField(int a_FieldId) {
        // Field 109 counts as multi-valued; every other id follows the base class.
        return a_FieldId == 109 ? true : super.isMultiValueField(a_FieldId);
    }

    @Override
    public final int getFieldType(int a_FieldId) {
        // Gives the synthetic ids their value types. 1100, 1102 and 1103 get type 4 and 1101 gets
        // type 6, matching the ids this class handles in setStringField and setBooleanField.
        if ((a_FieldId == 1100) || (a_FieldId == 1102)) {
            return 4;
        } else if (a_FieldId == 1101) {
            return 6;
        } else if (a_FieldId == 1103) {
            return 4;
        }
        return super.getFieldType(a_FieldId);
    }

    @Override
    protected final void setBooleanField(int a_FieldId, int a_ValueIndex, String a_Value){
        // Handles the untimed flag 1101. A start or end decoded before the flag is re-normalised
        // here, while dates decoded after it are normalised in setDateField. convertEntryType runs
        // here and in setStringField, so the flag and the 1103 entry type are combined by
        // whichever of the two arrives last.
        if (a_FieldId == 1101) {
            untimed = "TRUE".equalsIgnoreCase(a_Value);
            applyUntimedStart();
            applyUntimedEnd();
            if(localDebug){
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - setBoolean UNTIMED: " + untimed);
            }
            convertEntryType();
            // The flag is still passed to the base class so the item keeps it. getItemType reads
            // it back as field 1101 when the item is encoded.
            super.setBooleanField(1101, a_ValueIndex, a_Value);
        }
        else{
            super.setBooleanField(a_FieldId, a_ValueIndex, a_Value);
        }
    }

    @Override
    protected final void setStringField(int a_FieldId, int a_ValueIndex, String a_Value){
        // Routes the synthetic text fields. 1100 is parsed into the item's RepeatRule, 1102 adds
        // exception dates to that rule, and 1103 sets itemType from its name. Null values for 1100
        // and 1102 are ignored.
        if (a_FieldId == 1100) {
            if (a_Value != null) {
                setRRule(a_Value, pimItem);
            }
        } else if (a_FieldId == 1102) {
            if (a_Value != null) {
                setExceptDates(a_Value, pimItem);
            }
        } else if (a_FieldId == 1103) {
            // itemType lives only on this instance. The item records the type through the untimed
            // flag and, for type 2, through the extra text field set below; those are what
            // getItemType reads back.
            itemType = CLIENTENUM.DatabaseTypeId.getDatabaseTypeId(a_Value);
            if(localDebug){
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - setString ENTRY_TYPE (before conversion): "
                        + CLIENTENUM.DatabaseTypeId.getDatabaseTypeName(itemType));
            }
            convertEntryType();

            if ( itemType == 2 ) {
                // Calls the base setTextField directly, not this class's override, which only
                // intercepts field 100.
                super.setTextField(1001, a_ValueIndex, "1002");
            }
        } else {
            super.setStringField(a_FieldId, a_ValueIndex, a_Value);
        }
    }

    @Override
    protected final void setTextField(int a_FieldId, int a_Index, String a_Value) {
        // Field 100 arrives as an absolute alarm timestamp, but the item stores it as seconds
        // before the start. The conversion therefore waits until the start is known. Empty or null
        // values are dropped. Otherwise the value is kept and converted now if field 106 has
        // already been decoded, or later by setDateField.
        if (a_FieldId == 100) {
            if ((a_Value == null) || (a_Value.length() == 0)) {
                return;
            }
            alarmIndex = a_Index;
            alarmTime = a_Value;
            if (startDate != null) {
                updateAlarm();
            }
        } else {
            super.setTextField(a_FieldId, a_Index, a_Value);
        }
    }
    
    @Override
    protected final void setDateField(int a_FieldId, int a_Index, String a_Value){

        // Start (106) and end (102) are remembered with their indexes, so the alarm and the
        // untimed normalisation can be applied whichever order fields arrive in. isDone is true
        // when applyUntimedStart or applyUntimedEnd has already written the normalised value, and
        // then the base write is skipped.
        boolean isDone = false;

        if (a_FieldId == 106) {
            startIndex = a_Index;
            startDate = a_Value;
            if (alarmTime != null) {
                updateAlarm();
            }
            isDone = applyUntimedStart();
        }
        else if(a_FieldId == 102){
            // An end at 24:00 is rewritten to 00:00 of the same date, keeping the trailing Z when
            // present. "YYYYMMDDT240000Z" becomes "YYYYMMDDT000000Z", because substring(0, 8)
            // keeps only the date. For untimed events, applyUntimedEnd then adds one day.
            if (a_Value != null && a_Value.endsWith("240000Z")) {
                a_Value = a_Value.substring(0, 8);
                a_Value += "T000000Z";
            }
            else if (a_Value != null && a_Value.endsWith("240000")) {
                a_Value = a_Value.substring(0, 8);
                a_Value += "T000000";
            }

            endDate = a_Value;
            endIndex = a_Index;

            isDone = applyUntimedEnd();
        }
        if(!isDone){
            super.setDateField(a_FieldId, a_Index, a_Value);
        }
    }

    /**
     * Updates the alarm field.
     */
    private void updateAlarm() {
        // Converts the stored alarm timestamp to seconds before the stored start. A start at
        // 10:00:00 and an alarm at 09:45:00 give (start - alarm) / 1000 = 900; an alarm after the
        // start gives a negative value. Callers invoke this only when both startDate and alarmTime
        // are set. Any parse or store failure is logged, and the alarm is then left unset.
        try {
            long l_Start = BUtils.parseTimestampWithOptions(startDate, false, false).getTime();
            long l_Alarm = BUtils.parseTimestampWithOptions(alarmTime, false, false).getTime();
            int l_AlarmSeconds = (int) ((l_Start - l_Alarm) / 1000L);

            if (localDebug) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - setAlarm Integer field " + 100
                        + "/" + getFieldPrefix(100) + ", " + alarmIndex + "/"
                        + getParamValue(100, alarmIndex) + " set to: "
                        + l_AlarmSeconds);
            }
            pimItem.addInt(100, alarmIndex, l_AlarmSeconds);
        } catch (Exception e) {
            Log.e(CoreConfig.logTag, "BEventObjectEncoder - setAlarm SET fails..", e);
        }
    }

    @Override
    protected final String getFieldString(int a_FieldType, int a_FieldId, int a_Index)
    throws SyncException {
        // Dates (type 3) are formatted from the item's stored times and shaped by itemType. The
        // alarm is rebuilt from the start and its offset. The synthetic ids come from the repeat
        // rule or itemType. Everything else goes to the base class.
        if (a_FieldType == 3) {
            String l_Value;
            if (a_FieldId == 106) {
                long l_Start = getFieldTime(106, a_Index);
                // Untimed types 2 and 3 are pinned to the first second of the start day. Only the
                // 8-character date of the formatted value is kept, and T000000 is appended.
                switch (itemType) {
                case 2:
                case 3:
                    // must be first second of the start day
                    l_Value = BUtils.formatIsoDateTime(new Date(l_Start)).substring(0, 8) + "T000000";
                    break;
                default:
                    l_Value = BUtils.formatIsoDateTime(new Date(l_Start));
                    break;
                }
                // Remembered so getRRuleString can take the month of a yearly rule that has no
                // month mask. For that month to appear, 106 must be rendered before 1100.
                startDate = l_Value;
            } else if (a_FieldId == 102) {
                // Type 2 always ends at 24:00 of its start day, whatever end the item holds.
                if (itemType == 2) {
                    // First second of the next day
                    long l_Start = getFieldTime(106, a_Index);
                    l_Value = BUtils.formatIsoDateTime(new Date(l_Start)).substring(0, 8) + "T240000";
                } else if (!hasEndDate) {
                    long l_Start = getFieldTime(106, a_Index);
                    if (itemType == 3) {
                        l_Value = BUtils.formatIsoDateTime(new Date(l_Start)).substring(0, 8) + "T240000";
                    } else {
                        l_Value = BUtils.formatIsoDateTime(new Date(l_Start));
                    }
                    
                    if (localDebug) {
                        Log.d(CoreConfig.logTag, "BEventObjectEncoder - get() - No end date filled. Get start date. Field " + a_FieldId + " result=" + l_Value);
                    }
                    
                } else {
                    if (itemType == 3) {
                        // A stored untimed end is midnight after the last day, as applyUntimedEnd
                        // writes it. Subtracting one millisecond steps back into the last day, so
                        // it is sent as that day at 24:00: an end stored as midnight after day D
                        // comes out as D followed by T240000.
                        long l_Start = getFieldTime(102, a_Index) - 1;
                        l_Value = BUtils.formatIsoDateTime(new Date(l_Start)).substring(0, 8) + "T240000";
                    } else {
                        l_Value = BUtils.formatIsoDateTime(new Date(getFieldTime(102, a_Index)));
                    }
                }
            } else {
                l_Value = BUtils.formatIsoDateTime(new Date(getFieldTime(a_FieldId, a_Index)));
            }
            return l_Value;
        }
        // The alarm is rendered only when the list supports field 106, because it is rebuilt from
        // the start. The item holds seconds before the start, so an offset of 900 gives a
        // timestamp fifteen minutes before the start. The offset is always read at index 0,
        // whatever a_Index is.
        if ((a_FieldId == 100) && pimList.isSupportedField(106)) {
            if (localDebug) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - getAlarm");
            }
            long l_Start = getFieldTime(106, a_Index);

            int l_AlarmOffset = pimItem.getInt(100, 0);
            String l_Value = BUtils.formatIsoDateTime(new Date(l_Start - (l_AlarmOffset * 1000)));
            return l_Value;
        }
        if (a_FieldId == 1100) {
            return getRRuleString(pimItem);
        } else if (a_FieldId == 1102) {
            return getExDateString(pimItem);
        } else if (a_FieldId == 1101) {
            // Types 2 and 3 are the untimed ones, matching getItemType.
            if (itemType == 3
                    || itemType == 2) {
                return "TRUE";
            }
            return "FALSE";
        } else if (a_FieldId == 1103) {
            return CLIENTENUM.DatabaseTypeId.getDatabaseTypeName(itemType);
        }
        return super.getFieldString(a_FieldType, a_FieldId, a_Index);
    }
    
    @Override
    protected final String[] parseFieldValues(byte[] a_Data, int a_FieldType, int a_Start, int a_End,
            String a_Charset, boolean a_ExpectParameters) {
        // Values of field type 109 are split by parseParameters into the fixed recurrence slots;
        // every other type uses the base parser.
        if (a_FieldType == 109) {
            return parseParameters(a_Data, a_Start, a_End, a_Charset, a_ExpectParameters);
        }
        return super.parseFieldValues(a_Data, a_FieldType, a_Start, a_End, a_Charset, a_ExpectParameters);
    }

    private static int[] getRecurrenceFieldIds() {
        // Fixed order of the recurrence slots. parseParameters and writeField both index by
        // position in this array, so reordering it changes which value belongs to which parameter.
        // A new array is built on every call.
        return new int[] { 2, 16, 4, 32, 8, 64 };
    }

    private String[] parseParameters(byte[] a_Data, int a_Start, int a_End, String a_Charset,
            boolean hasValue) {
        // Splits a name=value;name=value byte range into one slot per recurrence id, decoding each
        // value with a_Charset (US-ASCII when null). Each name is looked up with findParamId under
        // the 109 prefix, and its value is stored at that id's slot; names outside the list are
        // dropped. A trailing value not followed by a separator always goes into the last slot,
        // whatever its name.
        String[] l_ParamNames = null;

        List<String> l_ValueList = new ArrayList<>(6);

        ByteArrayOutputStream l_Buffer = new ByteArrayOutputStream(1024);
        ByteArrayOutputStream l_Param = new ByteArrayOutputStream(1024);
        int l_Ptr = a_Start;

        String l_Prefix = getFieldPrefix(109);

        List<Integer> l_ParameterIdList = new ArrayList<>();
        int[] l_ParameterIds = getRecurrenceFieldIds();
        for (int i = 0; i < l_ParameterIds.length; i++) {
            l_ParameterIdList.add(Integer.valueOf(l_ParameterIds[i]));
            l_ValueList.add(null);
        }

        boolean l_InValue = false;
        String a_ParamString = null;
        int l_Pos;
        if (a_Charset == null) {
            a_Charset = "US-ASCII";
        }
        for (l_Pos = l_Ptr; l_Pos < a_End; l_Pos++) {
            // With a_ExpectParameters, a backslash before ';' or another backslash is an escape.
            // The pointer moves to the escaped character, which is copied literally instead of
            // acting as a separator. Any other backslash is copied as it is.
            if (a_Data[l_Pos] == '\\') {
                if ((hasValue)
                        && ((a_End - l_Pos) >= 2)
                        && ((a_Data[l_Pos + 1] == ';') || (a_Data[l_Pos + 1] == '\\'))) {
                    l_Pos++;
                }
                if (l_InValue) {
                    l_Buffer.write(a_Data[l_Pos]);
                } else {
                    l_Param.write(a_Data[l_Pos]);
                }
            } else {
                // A ';' or ':' closes the current name=value pair and clears both buffers. ';'
                // also returns to name mode, while ':' leaves the mode as it was, so text after
                // ':' is still collected as a value.
                if ((hasValue) && ((a_Data[l_Pos] == ';') || (a_Data[l_Pos] == ':'))) {
                    a_ParamString = l_Param.toString();
                    int l_ParameterId = findParamId(l_Prefix, a_ParamString);

                    int l_Ix = l_ParameterIdList.indexOf(l_ParameterId);

                    if (l_Ix >= 0) {
                        try {
                            l_ValueList.set(l_Ix, new String(l_Buffer.toByteArray(), a_Charset));
                        } catch (UnsupportedEncodingException ex) {
                            // If the charset is not supported, an empty string is appended instead
                            // of filling the slot, which makes the list longer than six.
                            l_ValueList.add("");
                        }
                    }
                    l_Param.reset();
                    l_Buffer.reset();
                    if (a_Data[l_Pos] != ':') {
                        l_InValue = false;
                    }
                } else if ((hasValue) && (a_Data[l_Pos] == '=')) {
                    l_InValue = true;
                } else if (l_InValue) {
                    l_Buffer.write(a_Data[l_Pos]);
                } else {
                    l_Param.write(a_Data[l_Pos]);
                }
            }
        }
        // Whatever remains in the value buffer overwrites the last slot. Without
        // a_ExpectParameters nothing ever leaves name mode, so this stores an empty string there.
        if (a_End > a_Start) {
            int l_Ix = l_ValueList.size() - 1;
            try {
                l_ValueList.set(l_Ix, new String(l_Buffer.toByteArray(), a_Charset));
            } catch (UnsupportedEncodingException ex) {
                l_ValueList.add("");
            }
        }
        // The list already holds six entries from the loop above, so an array is always returned,
        // never null.
        if (l_ValueList.size() > 0) {
            l_ParamNames = new String[l_ValueList.size()];
            l_ValueList.toArray(l_ParamNames);
        }
        return l_ParamNames;
    }

    @Override
    protected final boolean writeField(int a_Prefix, int a_Id, int a_Type, int a_Attr)
    throws SyncException {
        /*
         * The recurrence field is written as one line: all its parameters
         * are gathered first and written together with the last value.
         */
        boolean l_HasWritten = false;
        // Field 109 is assembled here rather than by the base class. If no parameter value is
        // filled, nothing at all is written for it, and false is returned.
        if (a_Id == 109) {

            int[] l_RecurrenceFieldIds = getRecurrenceFieldIds();

            // Collect the contents of all recurrence component fields
            String[] a_Params = new String[l_RecurrenceFieldIds.length];
            for (int l_Ix = 0; l_Ix < a_Params.length; l_Ix++) {
                int l_Id = l_RecurrenceFieldIds[l_Ix];
                // a_Params[l_Ix] receives the base class's parameter value for slot id l_Id.
                // appendParams prints these entries before each '='.
                a_Params[l_Ix] = getParamValue(a_Id, l_Id);
            }
            // l_Values, from getParamNames, supplies the text after each '='. Its last element is
            // written separately as the final value of the line.
            String[] l_Values = getParamNames(a_Id, a_Type);
            final int BUFFER_SIZE = 300;
            StringBuilder l_Buffer = new StringBuilder(BUFFER_SIZE);
            int l_CountValues = getValueCount(a_Id);
            // Only the first getValueCount(a_Id) - 1 entries become parameters. For example, with
            // three values only the first two can be appended, and the third is written by
            // writeNameValue below.
            l_HasWritten = appendParams(l_Values, a_Params, l_CountValues - 1, l_Buffer);

            if (l_HasWritten) {
                // Writes the prefix and the joined parameters as "prefix;params" (see
                // writeFieldValue), then the last value using the current valueBytes and
                // valueCharset, then CR LF. The -1 prefix id is not read on the 109 path.
                writeFieldValue(outputStream, a_Id, -1, l_Buffer.toString(), null, null);
                writeNameValue(outputStream, l_Values[l_Values.length - 1], valueBytes,
                        valueCharset);
                
                // Write termination characters
                outputStream.write(13);
                outputStream.write(10);
            } 
        } else {
            l_HasWritten = super.writeField(a_Prefix, a_Id, a_Type, a_Attr);
        }

        return l_HasWritten;
    }

    @Override
    protected final void writeFieldValue(OutputStream a_OutputStream, int a_FieldId, int a_FieldPrefixId, String a_Value, byte[] a_DataValue, String a_Charset)
    throws SyncException 
    {
        try {
            // For 109 the output is the field prefix, a ';', and a_Value, all encoded with
            // charsetName. A null or empty prefix writes nothing, and a_FieldPrefixId, a_DataValue
            // and a_Charset are not used on that path. Encoding and I/O failures are logged and
            // rethrown as SyncException code 12.
            if (a_FieldId == 109) {
                String l_P = getFieldPrefix(a_FieldId);

                if ((l_P != null) && (l_P.length() > 0)) {
                    a_OutputStream.write(l_P.getBytes(charsetName));
                    a_OutputStream.write(';');
                    a_OutputStream.write(a_Value.getBytes(charsetName));
                }
            } else {
                super.writeFieldValue(a_OutputStream, a_FieldId, a_FieldPrefixId, a_Value, a_DataValue, a_Charset);
            }
        } catch (UnsupportedEncodingException ex) {
            Log.e(CoreConfig.logTag, "SYNC ", ex);
            throw new SyncException(12);
        } catch (IOException a_Ex) {
            Log.e(CoreConfig.logTag, "SYNC", a_Ex);
            throw new SyncException(12);
        }
    }

    /**
     * Appends the filled parameters as name=value pairs separated by ';'.
     * 
     * @return true if at least one parameter was appended.
     */
    private boolean appendParams(String[] a_Values, String[] a_Names, int a_Count, StringBuilder a_Buffer)
    throws SyncException {
        // Appends escapeValue of each non-empty value below a_Count, preceded by the entry of
        // a_Names at the same index. The ';' separator is added for any index above zero, so an
        // empty first value makes the buffer start with ';': values {"", "2"} with names {"A",
        // "B"} give ";B=2". Both arrays need at least a_Count entries.
        boolean l_HasParams = false;
        for (int l_Ix = 0; l_Ix < a_Count; l_Ix++) {
            if (a_Values[l_Ix] != null && a_Values[l_Ix].length() > 0) {
                if (l_Ix > 0) {
                    a_Buffer.append(";");
                }
                a_Buffer.append(a_Names[l_Ix]);
                a_Buffer.append("=");
                a_Buffer.append(escapeValue(a_Values[l_Ix]));
                l_HasParams = true;
            }
        }
        return l_HasParams;
    }

    @Override
    protected final int countValues(int a_FieldId) {
        // 1100 has one value when a repeat rule exists. 1102 has one value when that rule has at
        // least one exception date, because all dates share one joined value. 1101 and 1103 always
        // have one. Field 102 also reports one while hasEndDate is false, so getFieldString can
        // derive an end from the start. Other ids ask the item.
        if (a_FieldId == 1100) {
            return ((Event) pimItem).getRepeat() == null ? 0 : 1;
        }

        if (a_FieldId == 1102) {
            if (((Event) pimItem).getRepeat() == null) {
                return 0;
            }

            Enumeration<Date> l_AllExDates = ((Event) pimItem).getRepeat().getExceptDates();
            return (l_AllExDates != null && l_AllExDates.hasMoreElements()) ? 1 : 0;
        } 
        if (a_FieldId == 1101) {
            return 1;
        }
        if (a_FieldId == 1103){
            return 1;
        }
        else if (a_FieldId == 102 && !hasEndDate){
            return 1;
        }
        return pimItem.countValues(a_FieldId);
    }

    @Override
    protected final int getAttributes(int a_FieldId, int a_Index) {
        // The synthetic ids and a derived end are not stored with attributes on the item, so 0 is
        // returned for them instead of asking it.
        if ((a_FieldId == 1100) || (a_FieldId == 1102)
                || (a_FieldId == 1101) || (a_FieldId == 1103)
                || ((a_FieldId == 102) && !hasEndDate)) {
            return 0;
        }
        return pimItem.getAttributes(a_FieldId, a_Index);
    }

    @Override
    protected final void clearField(int a_FieldId) {
        // Clearing 1100 drops the whole repeat rule, including the exception dates it carries.
        // Clearing 1102, 1101 or 1103 does nothing here, and other ids are cleared by the base
        // class.
        if (a_FieldId == 1100) {
            ((Event) pimItem).setRepeat(null);
        } else if ((a_FieldId == 1102) || (a_FieldId == 1101)
                || (a_FieldId == 1103)) {
            // fields not handled. a_Item don't support them.
        } else {
            super.clearField(a_FieldId);
        }
    }

    /**
     * Getter for the exception dates of the <code>a_Item</code>.
     * 
     * @param a_Item
     *            Item on which get exception dates.
     * @return the exception dates.
     */
    public static String getExDateString(PIMItem a_Item) {
        // Joins every exception date of the repeat rule as ISO date-times separated by ';', so two
        // dates give "<first>;<second>". Returns null when the item has no rule or the rule has no
        // dates; countValues reports 0 values in both cases, and setExceptDates reads the joined
        // form back.
        RepeatRule l_RRule = ((Event) a_Item).getRepeat();
        StringBuffer l_StringBuffer = null;
        String l_Result = null;
        if (l_RRule == null) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - getExDate return NULL, rrule=NULL");
            }
            return null;
        }
        Enumeration<Date> l_AllExDates = l_RRule.getExceptDates();
        if (l_AllExDates != null) {
            while (l_AllExDates.hasMoreElements()) {
                if (l_StringBuffer == null) {
                    l_StringBuffer = new StringBuffer(10);
                } else {
                    l_StringBuffer.append(';');
                }
                Date l_DTExDate = l_AllExDates.nextElement();
                l_StringBuffer.append(BUtils.formatIsoDateTime(l_DTExDate));
            }
        }
        if (l_StringBuffer != null) {
            if (localDebug) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - getExDate, string result="
                        + l_StringBuffer.toString());
            }
            l_Result = l_StringBuffer.toString();
        } else {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - getExDate, string result=null");
            }
        }
        return l_Result;
    }

    /**
     * Getter for the <code>RepeatRule</code> of the <code>a_Item</code>.
     * 
     * @param a_Item
     *            Item on which get <code>RepeatRule</code>.
     * @return the <code>RepeatRule</code> of the <code>a_Item</code>.
     */
    public final String getRRuleString(PIMItem a_Item) {
        // Builds the compact recurrence text: a frequency code with the interval, the frequency's
        // day, week or month list, and an end part. For frequency 17 with interval 2, day mask
        // 0x8000|0x800 and count 10 it returns "W2 MO FR #10". setRRule parses the same form.
        RepeatRule l_RRule = ((Event) a_Item).getRepeat();
        if (l_RRule == null) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - getRRule return NULL, rrule=NULL");
            }
            return null;
        }

        // Each field id tested below is a single bit, so OR-ing all ids into element 0 gives a
        // presence mask. This writes into the array that getFields returned.
        int[] l_Fields = l_RRule.getFields();
        if ((l_Fields != null) && (l_Fields.length > 0)) {
            for (int i = 1; i < l_Fields.length; i++) {
                l_Fields[0] |= l_Fields[i];
            }

            int l_Interval = 1;
            // Without the 128 bit, the interval stays 1.
            if ((l_Fields[0] & 0x80) != 0) {
                l_Interval = l_RRule.getInt(128);
            }

            String l_RecurRuleString = null;
            switch (l_RRule.getInt(0)) {
            case 16:
                l_RecurRuleString = "D" + l_Interval + " ";
                break;
            case 17:
                l_RecurRuleString = "W" + l_Interval + " ";
                if ((l_Fields[0] & 2) != 0) {
                    l_RecurRuleString += getDaysOfWeekString(l_RRule.getInt(2));
                }
                break;
            case 18:
                // Monthly rules take a day number (bit 1) first. Otherwise a week mask (bit 0x10)
                // together with a day mask (bit 2) gives the "MP" form: week mask 1|32 with Monday
                // gives "MP1 1+ 1- MO ". With neither, only "MD" and the interval are written.
                if ((l_Fields[0] & 1) != 0) {
                    l_RecurRuleString = "MD" + l_Interval + " " + l_RRule.getInt(1)
                            + " ";
                } else if (((l_Fields[0] & 0x10) != 0)
                        && ((l_Fields[0] & 2) != 0)) {
                    l_RecurRuleString = "MP" + l_Interval + " ";
                    int l_WeekMask = l_RRule.getInt(16);
                    // Bits 1 to 16 are positions counted from the start (1+ to 5+), and bits 32 to
                    // 512 are positions counted from the end (1- to 5-). This is the layout
                    // parseWeekInMonth builds.
                    if ((l_WeekMask & 1) != 0) {
                        l_RecurRuleString += "1+ ";
                    }
                    if ((l_WeekMask & 2) != 0) {
                        l_RecurRuleString += "2+ ";
                    }
                    if ((l_WeekMask & 4) != 0) {
                        l_RecurRuleString += "3+ ";
                    }
                    if ((l_WeekMask & 8) != 0) {
                        l_RecurRuleString += "4+ ";
                    }
                    if ((l_WeekMask & 16) != 0) {
                        l_RecurRuleString += "5+ ";
                    }
                    if ((l_WeekMask & 32) != 0) {
                        l_RecurRuleString += "1- ";
                    }
                    if ((l_WeekMask & 64) != 0) {
                        l_RecurRuleString += "2- ";
                    }
                    if ((l_WeekMask & 128) != 0) {
                        l_RecurRuleString += "3- ";
                    }
                    if ((l_WeekMask & 256) != 0) {
                        l_RecurRuleString += "4- ";
                    }
                    if ((l_WeekMask & 512) != 0) {
                        l_RecurRuleString += "5- ";
                    }
                    l_RecurRuleString += getDaysOfWeekString(l_RRule.getInt(2));
                } else {
                    l_RecurRuleString = "MD" + l_Interval + " ";
                }
                break;
            case 19:
                // Yearly rules take a day-in-year number (bit 4) first, then a month mask (bit 8)
                // whose bits run from 0x20000 for month 1 to 0x10000000 for month 12.
                if ((l_Fields[0] & 4) != 0) {
                    l_RecurRuleString = "YD" + l_Interval + " " + l_RRule.getInt(4)
                            + " ";
                } else if ((l_Fields[0] & 8) != 0) {
                    l_RecurRuleString = "YM" + l_Interval + " ";
                    int l_MonthMask = l_RRule.getInt(8);
                    if ((l_MonthMask & 0x20000) != 0) {
                        l_RecurRuleString += "1 ";
                    }
                    if ((l_MonthMask & 0x40000) != 0) {
                        l_RecurRuleString += "2 ";
                    }
                    if ((l_MonthMask & 0x80000) != 0) {
                        l_RecurRuleString += "3 ";
                    }
                    if ((l_MonthMask & 0x100000) != 0) {
                        l_RecurRuleString += "4 ";
                    }
                    if ((l_MonthMask & 0x200000) != 0) {
                        l_RecurRuleString += "5 ";
                    }
                    if ((l_MonthMask & 0x400000) != 0) {
                        l_RecurRuleString += "6 ";
                    }
                    if ((l_MonthMask & 0x800000) != 0) {
                        l_RecurRuleString += "7 ";
                    }
                    if ((l_MonthMask & 0x1000000) != 0) {
                        l_RecurRuleString += "8 ";
                    }
                    if ((l_MonthMask & 0x2000000) != 0) {
                        l_RecurRuleString += "9 ";
                    }
                    if ((l_MonthMask & 0x4000000) != 0) {
                        l_RecurRuleString += "10 ";
                    }
                    if ((l_MonthMask & 0x8000000) != 0) {
                        l_RecurRuleString += "11 ";
                    }
                    if ((l_MonthMask & 0x10000000) != 0) {
                        l_RecurRuleString += "12 ";
                    }
                } else {
                    // When MONTH_IN_YEAR is not set, the month is taken
                    // from the start date
                    l_RecurRuleString = "YM" + l_Interval + " ";
                    // Falls back to the month in startDate, which getFieldString sets when it
                    // renders field 106. Characters 4 to 6 of "YYYYMMDD..." are used with a
                    // leading zero dropped, so "06" becomes "6". If startDate is null, no month is
                    // added.
                    if (startDate != null) {
                        String l_Month = startDate.substring(4, 6);
                        if (l_Month.charAt(0) == '0') {
                            l_Month = l_Month.substring(1);
                        }
                        l_RecurRuleString += l_Month + " ";
                    }
                }
                break;

            // Any other frequency value makes the whole rule render as null, and the field is then
            // left without text.
            default:
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag,
                            "BEventObjectEncoder - getRRule return NULL : rrule.getInt(RepeatRule.FREQUENCY) is undefined");
                }
                return null;
            }

            // The end part is "#n" for a count, an ISO date for an end, or "#0" when neither is
            // set. setRRule reads "#0" as a count of 0, and setRepeatFields then stores neither a
            // count nor an end, so the form round-trips.
            if ((l_Fields[0] & 0x20) != 0) {
                l_RecurRuleString += "#" + l_RRule.getInt(32);
            } else if ((l_Fields[0] & 0x40) != 0) {
                l_RecurRuleString += BUtils.formatIsoDateTime(l_RRule.getDate(64));
            } else {
                l_RecurRuleString += "#0";
            }

            if (localDebug) {
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - getRRule, rrule object=not null, string result="
                        + l_RecurRuleString);
            }
            return l_RecurRuleString;
        }
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag,
                    "BEventObjectEncoder - getRRule return NULL, fields == null || fields.length < 1");
        }
        return null;
    }

    private static String getDaysOfWeekString(int a_DayInWeek) {
        // Emits two-letter day codes, each followed by a space, always in the order MO TU WE TH FR
        // SA SU. Sunday's bit 0x10000 sits above Monday's 0x8000, so bit order does not match
        // output order. A mask of 0x8800 gives "MO FR ".
        String l_DaysOfWeek = "";
        if ((a_DayInWeek & 0x8000) != 0) {
            l_DaysOfWeek += "MO ";
        }
        if ((a_DayInWeek & 0x4000) != 0) {
            l_DaysOfWeek += "TU ";
        }
        if ((a_DayInWeek & 0x2000) != 0) {
            l_DaysOfWeek += "WE ";
        }
        if ((a_DayInWeek & 0x1000) != 0) {
            l_DaysOfWeek += "TH ";
        }
        if ((a_DayInWeek & 0x800) != 0) {
            l_DaysOfWeek += "FR ";
        }
        if ((a_DayInWeek & 0x400) != 0) {
            l_DaysOfWeek += "SA ";
        }
        if ((a_DayInWeek & 0x10000) != 0) {
            l_DaysOfWeek += "SU ";
        }
        return l_DaysOfWeek;
    }

    private void setExceptDates(String a_Value, PIMItem a_Item) {
        // Parses the ';'-separated list written by getExDateString back into exception dates. It
        // creates an empty rule when the item has none and stores the rule back on the item. Each
        // part goes through BUtils.parseTimestampWithOptions, and the new dates are added to any
        // dates the rule already has.
        RepeatRule l_RRule = ((Event) a_Item).getRepeat();

        String[] l_Values = BUtils.splitOnSemicolons(a_Value, ';', true);

        if (localDebug) {
            Log.d(CoreConfig.logTag, "BEventObjectEncoder - setExceptDates(" + a_Value + ")");
        }

        if (l_RRule == null) {
            l_RRule = new RepeatRule();
        }

        for (int l_Ix = 0; l_Ix < l_Values.length; l_Ix++) {
            long l_Date = BUtils.parseTimestampWithOptions(l_Values[l_Ix], false, false).getTime();
            l_RRule.addExceptDate(l_Date);
        }
        ((Event) a_Item).setRepeat(l_RRule);
    }

    private void setRRule(String a_Value, PIMItem a_Item) {
        // Parses the compact recurrence text into the item's RepeatRule. The text is split at its
        // first and last spaces. Before the first space is the frequency code ending in a
        // one-digit interval; between the spaces is the day, week or month list; after the last
        // space is either "#count" or an end timestamp. "W2 MO FR #10" sets frequency 17, interval
        // 2, count 10 and day mask 0x8800.
        char[] l_Chars = a_Value.toCharArray();

        if (localDebug) {
            Log.d(CoreConfig.logTag, "BEventObjectEncoder - setRRule(" + a_Value + ")");
        }

        int l_SubValuestart = 0;
        int l_SubValueend = 0;
        final int MINIMUM_STRING_OFFSET = 2;
        final int MINIMUM_STRING_REMAINING = 3;

        // Find the first substring
        for (int i = 0; i < l_Chars.length; i++) {
            // The first space ends the frequency code. If there is no space, l_SubValuestart stays
            // 0 and the check below rejects the value.
            if (l_Chars[i] != ' ') {
                continue;
            }

            l_SubValuestart = i;
            break;
        }

        // Without a later space the last substring starts at the first one
        l_SubValueend = l_SubValuestart;

        // Find the last substring
        for (int i = l_Chars.length - 1; i > l_SubValuestart; i--) {
            if (l_Chars[i] != ' ') {
                continue;
            }

            l_SubValueend = i;
            break;
        }

        // Rejects a code shorter than two characters and a last space that leaves fewer than two
        // characters for "#n". It also rejects a value with a single space unless it is daily,
        // because every other frequency needs a list between the spaces. "D1 #5" passes with both
        // indexes at 2.
        if ((l_SubValuestart == l_Chars.length)
            || (l_SubValuestart < MINIMUM_STRING_OFFSET)
            || (l_SubValueend > l_Chars.length - MINIMUM_STRING_REMAINING)
            || ((l_SubValuestart == l_SubValueend) && (l_Chars[0] != 'D'))) {
            return;
        }

        // At this point, l_SubValuestart and l_SubValueend define the repeat
        // rule summary part

        // Parse until # (count: I<something>) or until int date: I<int><int><int>
        int l_Interval = -1;
        int l_Count = 0;
        String l_End = null;

        // After the last space, '#' followed only by digits is a count, and any non-digit rejects
        // the value. Exactly 16 or 15 remaining characters are kept as the end string. Anything
        // else is rejected.
        if (l_Chars[l_SubValueend + 1] == '#') {
            int j = l_SubValueend + 2;
            l_Count = 0;
            for (; j < l_Chars.length; j++) {
                if ((l_Chars[j] < '0') || (l_Chars[j] > '9')) {
                    return;
                }
                l_Count = (l_Count * 10) + l_Chars[j] - '0';
            }
        } else if ((l_SubValueend == l_Chars.length - 17) || (l_SubValueend == l_Chars.length - 16)) {
            l_End = a_Value.substring(l_SubValueend + 1);
        } else {
            // It's neither # nor date.
            return;
        }

        // Get the value of I
        if ((l_Chars[l_SubValuestart - 1] >= '1') && (l_Chars[l_SubValuestart - 1] <= '9')) {
            l_Interval = l_Chars[l_SubValuestart - 1] - '0';
        } else {
            return;
        }

        // The parse helpers below write their masks and numbers into this rule as they go, before
        // setRepeatFields adds the frequency.
        RepeatRule l_RRule = ((Event) a_Item).getRepeat();
        if (l_RRule == null) {
            l_RRule = new RepeatRule();
        }

        int l_Date;
        // Check the first caracters and fill the RepeatRule according to
        // their meaning.
        switch (l_Chars[0]) {
        case 'D':
            // Daily codes are one letter plus the interval, so the first space must be at index 2,
            // and no list is parsed.
            if (l_SubValuestart == MINIMUM_STRING_OFFSET) {
                setRepeatFields(16, l_Interval, l_Count, l_End, l_RRule);
            } else {
                return;
            }
            break;
        case 'W':
            // Weekly codes need at least one day; the list starts at index 3, just after the first
            // space.
            if ((l_SubValuestart == MINIMUM_STRING_OFFSET)
                    && (parseDayInWeek(l_Chars, 3, l_SubValueend, l_RRule) != -1)) {
                setRepeatFields(17, l_Interval, l_Count, l_End, l_RRule);
            } else {
                return;
            }
            break;
        case 'M':
            // Two-letter codes put the first space at index 3, which is the value of
            // MINIMUM_STRING_REMAINING used here as that position.
            if (l_SubValuestart != MINIMUM_STRING_REMAINING) {
                return;
            }

            if (l_Chars[1] == 'D') {
                // The number between the spaces must be a day from 1 to 31; "MD1 15 #0" sets day
                // 15. Setting l_SubValueend to -1 marks failure for the shared check after the
                // branches.
                l_Date = parseNumber(l_Chars, MINIMUM_STRING_REMAINING + 1, l_SubValueend, 2);
                if ((l_Date > 0) && (l_Date <= 31)) {
                    l_RRule.setInt(1, l_Date);

                    if (localDebug) {
                        Log.d(CoreConfig.logTag,
                                "BEventObjectEncoder - setDayInMonth RepeatRule.DAY_IN_MONTH set to "
                                        + l_Date);
                    }
                } else {
                    l_SubValueend = -1;
                }
            } else if (l_Chars[1] == 'P') {
                // The week list is parsed first, and the day list continues from where it stopped.
                // "MP1 1+ MO #0" gives week mask 1, then day mask 0x8000. A -1 from either step
                // marks failure.
                int l_Pos = parseWeekInMonth(l_Chars, MINIMUM_STRING_REMAINING + 1, l_SubValueend, l_RRule);
                if (l_Pos != -1) {
                    l_Pos = parseDayInWeek(l_Chars, l_Pos, l_SubValueend, l_RRule);
                }
                l_SubValueend = l_Pos;
            } else {
                return;
            }

            if (l_SubValueend != -1) {
                setRepeatFields(18, l_Interval, l_Count, l_End, l_RRule);
            } else {
                return;
            }
            break;
        case 'Y':
            if (l_SubValuestart != MINIMUM_STRING_REMAINING) {
                return;
            }

            if (l_Chars[1] == 'D') {
                // The day in year must lie between 1 and 366.
                l_Date = parseNumber(l_Chars, MINIMUM_STRING_REMAINING + 1, l_SubValueend, 3);
                if ((l_Date > 0) && (l_Date <= 366)) {
                    l_RRule.setInt(4, l_Date);

                    if (localDebug) {
                        Log.d(CoreConfig.logTag,
                                "BEventObjectEncoder - setDayInYear RepeatRule.DAY_IN_YEAR set to "
                                        + l_Date);
                    }
                } else {
                    l_SubValueend = -1;
                }
            } else if (l_Chars[1] == 'M') {
                if (localDebug) {
                    Log.d(CoreConfig.logTag, "BEventObjectEncoder - setMonthInYear("
                            + "a_Chars," + (MINIMUM_STRING_REMAINING + 1) + ","
                            + l_SubValueend + ",a_RRule)");
                }

                l_Date = parseNumber(l_Chars, MINIMUM_STRING_REMAINING + 1, l_SubValueend, 2);
                if ((l_Date > 0) && (l_Date <= 12)) {
                    // Only one month number is read between the spaces. It becomes a single-bit
                    // month mask, so 6 gives 0x400000.
                    int l_MonthInYearMask = getMonthInYearMask(l_Date);
                    l_RRule.setInt(8, l_MonthInYearMask);

                    if (localDebug) {
                        Log.d(CoreConfig.logTag,
                                "BEventObjectEncoder - setMonthInYear RepeatRule.MONTH_IN_YEAR set to "
                                        + l_MonthInYearMask);
                    }
                } else {
                    l_SubValueend = -1;
                }
                // The day in month is taken from the start date
                if (startDate != null) {
                    // startDate comes from setDateField for field 106, so the start must be
                    // decoded before 1100 for the day in month to be set. Characters 6 to 8 of
                    // "YYYYMMDD..." are the day.
                    l_RRule.setInt(1, Integer.parseInt(startDate.substring(6, 8)));
                }
            } else {
                return;
            }

            if (l_SubValueend != -1) {
                setRepeatFields(19, l_Interval, l_Count, l_End, l_RRule);
            } else {
                return;
            }
            break;
        default:
            // Any other leading letter still stores the rule on the item below, with no frequency
            // set here.
            break;
        }
        ((Event) a_Item).setRepeat(l_RRule);
    }

    /**
     * Fills the <code>RepeatRule</code> with the <code>a_Frequency</code>,
     * <code>a_Interval</code> <code>a_Count</code> and <code>a_End</code>.
     * 
     * @param a_Frequency
     *            Frequency of the repeat rule.
     * @param a_Interval
     *            Interval to set.
     * @param a_Count
     *            Count to set.
     * @param a_End
     *            End to set.
     * @param a_RRule
     *            The <code>RepeatRule</code> in which putting values.
     */
    private static void setRepeatFields(int a_Frequency, int a_Interval, int a_Count, String a_End,
            RepeatRule a_RRule) {
        // Frequency and interval are always set. A positive count wins over an end date; with a
        // count of 0 and no end, neither is set. The end is parsed with BUtils.parseTimestamp. Any
        // exception, such as a parse failure, is logged, and the fields set before it stay on the
        // rule.
        try {
            a_RRule.setInt(0, a_Frequency);
            if (localDebug) {
                Log.d(CoreConfig.logTag,
                        "BEventObjectEncoder - setFields(" + a_Frequency + "," + a_Interval
                                + "," + a_Count + "," + a_End + ")" + "setFields -->\n"
                                + "\t\tEnd-Date: " + a_End + "\n" + "\t\tFrequency: "
                                + a_Frequency + "\n" + "\t\tInterval: " + a_Interval + "\n"
                                + "\t\tCount: " + a_Count + "\n" + "\t\tRepeatRule.INTERVAL: 128\n"
                                + "\t\tRepeatRule.COUNT: 32\n"
                                + "\t\tRepeatRule.END: 64\n"
                                + "\t\t(a_SupportedRepeatRuleMask & RepeatRule.END): 64\n"
                                + "\t\t(a_SupportedRepeatRuleMask & RepeatRule.COUNT): 32\n"
                                + "\t\t(a_SupportedRepeatRuleMask & RepeatRule.INTERVAL): 128"
                                + " setFields RepeatRule.FREQUENCY set to " + a_Frequency);
            }

            a_RRule.setInt(128, a_Interval);
            if (localDebug) {
                Log.d(CoreConfig.logTag,
                        "BEventObjectEncoder - setFields RepeatRule.INTERVAL set to "
                                + a_Interval);
            }

            if (a_Count > 0) {
                a_RRule.setInt(32, a_Count);
                if (localDebug) {
                    Log.d(CoreConfig.logTag,
                            "BEventObjectEncoder - setFields RepeatRule.COUNT set to "
                                    + a_Count);
                }
            } else if (a_End != null) {
                long l_Date = BUtils.parseTimestamp(a_End).getTime();
                a_RRule.setDate(64, l_Date);
                if (localDebug) {
                    Log.d(CoreConfig.logTag,
                            "BEventObjectEncoder - setFields RepeatRule.END set to "
                                    + a_End);
                }
            }

        } catch (Exception ex) {
            Log.e(CoreConfig.logTag, "BEventObjectEncoder - setFields --> :" + ex);
        }
    }

    /**
     * Parses the days in week and puts them in the repeat rule.
     * 
     * @param a_Chars
     *            The <code>char</code> array containing the repeat rule
     *            summary.
     * @param start
     *            index.
     * @param end
     *            index.
     * @param a_RRule
     *            The repeat rule in which set the days.
     * @return the index where the scan of the repeat rule summary stopped, or
     *         -1 if no day was found.
     */
    private static int parseDayInWeek(char[] a_Chars, int start, int end, RepeatRule a_RRule) {
        // Reads three-character items "XX " from start while start < end. An item whose third
        // character is not a space clears the mask and stops. An unknown two-letter code stops but
        // keeps the days already read. For "MO FR " between indexes 3 and 8 the mask is 0x8800 and
        // 9 is returned. setRRule keeps end at least three characters before the array end, so
        // start + 2 stays in bounds.
        int dayInWeek = 0;
        for (; start < end; start += 3) {
            if (a_Chars[start + 2] != ' ') {
                dayInWeek = 0;
                break;
            }

            if ((a_Chars[start] == 'M') && (a_Chars[start + 1] == 'O')) {
                dayInWeek |= 0x8000;
            } else if ((a_Chars[start] == 'T') && (a_Chars[start + 1] == 'U')) {
                dayInWeek |= 0x4000;
            } else if ((a_Chars[start] == 'W') && (a_Chars[start + 1] == 'E')) {
                dayInWeek |= 0x2000;
            } else if ((a_Chars[start] == 'T') && (a_Chars[start + 1] == 'H')) {
                dayInWeek |= 0x1000;
            } else if ((a_Chars[start] == 'F') && (a_Chars[start + 1] == 'R')) {
                dayInWeek |= 0x800;
            } else if ((a_Chars[start] == 'S') && (a_Chars[start + 1] == 'A')) {
                dayInWeek |= 0x400;
            } else if ((a_Chars[start] == 'S') && (a_Chars[start + 1] == 'U')) {
                dayInWeek |= 0x10000;
            } else {
                break;
            }
        }

        if (dayInWeek == 0) {
            start = -1;
        } else {
            a_RRule.setInt(2, dayInWeek);

            if (localDebug) {
                Log.d(CoreConfig.logTag,
                        "BEventObjectEncoder - setDayInWeek /RepeatRule.DAY_IN_WEEK set to "
                                + dayInWeek);
            }
        }
        return start;
    }

    /**
     * Parses the weeks in month and puts them in the repeat rule.
     * 
     * @param a_Chars
     *            The <code>char</code> array containing the repeat rule
     *            summary.
     * @param a_Start
     *            index.
     * @param a_End
     *            index.
     * @param a_RRule
     *            The repeat rule in which set the weeks.
     * @return the index where the scan of the repeat rule summary stopped, or
     *         -1 if no week was found.
     */
    private static int parseWeekInMonth(char[] a_Chars, int a_Start, int a_End, RepeatRule a_RRule) {
        // Reads items "N+ " or "N- " with N from 1 to 5. A third character other than a space
        // clears the mask and stops; any other sign or digit just stops. The returned index is
        // where parseDayInWeek continues, or -1 when no position was read.
        int l_Digit = 0;
        int l_WeekMask = 0;

        int pos = a_Start;
        while (pos < a_End) {
            if (a_Chars[pos + 2] != ' ') {
                l_WeekMask = 0;
                break;
            }
            boolean l_IsLastOne;
            if (a_Chars[pos + 1] == '+') {
                l_IsLastOne = false;
            } else if (a_Chars[pos + 1] == '-') {
                l_IsLastOne = true;
            } else {
                break;
            }
            if ((a_Chars[pos] >= '1') && (a_Chars[pos] <= '5')) {
                l_Digit = a_Chars[pos] - '1';
            } else {
                break;
            }

            // Positions counted from the end follow the five positions counted from the start
            int l_Bitposition = l_Digit + (l_IsLastOne ? 5 : 0);
            // For "2-", digit 1 plus 5 gives position 6 and mask 0x0040, which getRRuleString
            // prints back as "2-".
            l_WeekMask |= a_Weekbitmask[l_Bitposition];

            pos = pos + 3;
        }

        if (l_WeekMask == 0) {
            pos = -1;
        } else {
            a_RRule.setInt(16, l_WeekMask);

            if (localDebug) {
                Log.d(CoreConfig.logTag,
                        "BEventObjectEncoder - setWeekInMonth RepeatRule.WEEK_IN_MONTH set to "
                                + l_WeekMask);
            }
        }
        return pos;
    }

    // Bit mask for every week, where week 1 (position 1+) = 0x0001, and week 5
    // (position 5-) = 0x0200
    private final static int[] a_Weekbitmask = new int[] { 0x0001, 0x0002, 0x0004, 0x0008,
            0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, };

    /**
     * Returns the digit represented by the <code>a_Chars</code> array between
     * <code>a_Start</code> and <code>a_End</code> following a maximum
     * number of characters which is specified by <code>a_Maxlen</code>.
     * 
     * @param a_Chars
     *            The <code>char</code> array.
     * @param a_Start
     *            Starting index in the array.
     * @param a_End
     *            Ending index in the array.
     * @param a_Maxlen
     *            maximum number of characters accepted
     * @return the safe day value or 0, if the contents of the char array do not
     *         meet the requirements
     */
    private static int parseNumber(char[] a_Chars, int a_Start, int a_End, int a_Maxlen) {
        // Reads a decimal number from a_Start up to a_End. Spans longer than the limit set by
        // a_Maxlen, non-digit characters and an empty span all return 0. Every caller accepts only
        // values from 1 upward, so 0 works as the failure value.
        int l_Ret = 0;
        if (a_End > (a_Start + a_Maxlen + 1)) {
            return 0;
        }

        while (a_Start < a_End) {
            if ((a_Chars[a_Start] < '0') || (a_Chars[a_Start] > '9')) {
                return 0;
            }
            l_Ret = (l_Ret * 10) + (a_Chars[a_Start++] - '0');
        }

        return l_Ret;
    }
 
     /**
     *  Returns the MONTH_IN_YEAR mask for a month number from 1 to 12, or -1.
     */
    public static int getMonthInYearMask(int a_MonthWithRespectToCalendar){
        
        
        // Same bits as monthToMask, spelled out per month: 131072 is 0x20000, and each later month
        // doubles it up to 268435456 (0x10000000) for December. Any other number gives -1;
        // setRRule checks 1 to 12 before calling.
        switch (a_MonthWithRespectToCalendar) {
        case 1 : { // Jan 
            return 131072;
        } 
        case 2 : { // Feb
            return 262144;
        } 
        case 3 : { // Mar
          return 524288;
        } 
        case 4 : { // Apr
            return 1048576;
        } 
        case 5 : { // May
            return 2097152;
        } 
        case 6 : { // June
            return 4194304;
        } 
        case 7 : { // July
            return 8388608;
        } 
        case 8 : { // Aug
            return 16777216;
        } 
        case 9 : { // Sep
            return 33554432;
        } 
        case 10 : { // Oct
            return 67108864;
        } 
        case 11 : { // Nov
            return 134217728;
        } 
        case 12 : { // Dec
           return 268435456;
        } 
        }    
   
   return -1;
   
    }
    
    
    /**
     * Test if the start/end dates must be modified each time one of them is set. 
     * 
     */
    private boolean applyUntimedStart(){
        // For an untimed event with a known start, rewrites the start to midnight of its date with
        // a Z suffix, so "YYYYMMDDT093000" becomes "YYYYMMDDT000000Z". The result is written
        // through the base class, and true tells setDateField the value is already stored. Both
        // setDateField and setBooleanField call this, so the result does not depend on whether the
        // start or the flag arrives first.
        if(untimed && startDate != null){
            startDate = startDate.substring(0, 8);
            startDate += "T000000Z";
            super.setDateField(106, startIndex, startDate);
            return true;
        }
        return false;
    }
    
    private boolean applyUntimedEnd(){
        // Moves an untimed end to midnight after its date. The date gets "T000000Z", is parsed,
        // and 86,400,000 ms are added, so an end on day D becomes midnight starting day D+1 before
        // it is formatted and stored. getFieldString later subtracts 1 ms to send it back as day D
        // at T240000.
        if(untimed && endDate != null){
            endDate = endDate.substring(0, 8);
            endDate += "T000000Z";
            long l_End = BUtils.parseTimestampWithOptions(endDate, false, false).getTime();
            l_End += 24L * 60L * 60L * 1000L;
            endDate = BUtils.formatTimestampWithOptions(l_End, true, false, false);
            super.setDateField(102, endIndex, endDate);
            return true;
        }
        return false;
    }

    
    /**
     * Called from both the 1101 and 1103 setters, so the conversion takes effect after whichever
     * of the two arrives second. Types other than 1, such as 2, are left unchanged.
     */
    private void convertEntryType(){
        /*
         * An untimed item of entry type 1 is converted to entry type 3.
         */
        if( untimed && itemType == 1){
            itemType = 3;
            if(localDebug){
                Log.d(CoreConfig.logTag, "BEventObjectEncoder - convertEntryType ENTRY_TYPE converted to: "
                        + CLIENTENUM.DatabaseTypeId.getDatabaseTypeName(itemType));
            }
        }
        
    }

}
