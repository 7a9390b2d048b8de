/*
 * Adapts the generic PIM sync connector to calendar events: it sets the vCalendar 1.0 encoding,
 * creates a BEventList as the item store, and supplies event-specific display names, deletes,
 * extended field values and change hashes. When the client profile holds both day offsets,
 * initConnector builds a TEventFilter. The event enumerations read that filter's millisecond
 * window to limit their cursor query. getFilterRecord and isItemExcluded express the same window
 * as a filter string and as a per-item test. Soft delete and compareAndUpdate are answered with
 * false and null.
 */
package com.vallevel.sync.client.connector.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.parser.TPropParam;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.pim.BFields;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.EventList;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.DateTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Connector for calendar events.
 */
public class BEventConnector extends BPimConnector
{
    private static final String TAG = "SYNC - BEventConnector - ";
    
    // set to true to display debug messages
    protected static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

	/**
	 * Client profile keys holding day offsets; a filter is built only when both are present and
	 * non-empty.
	 */
	private static final String PARAM_DAY_BACK = "dayback";
    private static final String PARAM_DAY_FRONT = "dayfront";

    private int _databaseType;

    public BEventConnector() {
    	this._clientDbName = BConnectorFactory.getDbPath(1 << 11);
    	// Items are exchanged as text/x-vcalendar version 1.0.
    	this._encodingContentType = "text/x-vcalendar";
        this._encodingVersion = "1.0";
    }
    
    @Override
	public void initConnector(Context ctx, int mode, Map<String,String> clientProfile, Map<String,Object> param) throws IOException, SyncException {
		// The base setup runs first, then the event list is created. The list must exist before
		// the filter is built, because the filter asks it whether field 109 is supported.
		super.initConnector(ctx, mode, clientProfile, param);
		_pimList = new BEventList(mode, ctx, clientProfile);
		String dayback = clientProfile.get(PARAM_DAY_BACK);
		String dayfront = clientProfile.get(PARAM_DAY_FRONT);
		if (!TextUtils.isEmpty(dayback) && !TextUtils.isEmpty(dayfront)) {
			// Support for field 109 becomes the filter's meeting-only flag, which adds a meeting
			// clause to the filter string.
			_filterRecord = new TEventFilter(dayback, dayfront, _pimList.isSupportedField(109));
		}
	}
    
    @Override
    public boolean useNatifSyncAdapter() {
    	return _pimList.usePersonalSyncAdapter();
    }

    @Override
	public boolean open(int type) throws SyncException {
		((BEventList)_pimList).onOpen(type);
		return super.open(type);
	}
    
    @Override
    protected PIMItem createItem() {
    	return ((EventList)_pimList).createEvent();
    }
    
	protected void deleteItem(PIMItem pimItem) throws SyncException {
		try {
			((EventList)pimItem.getPIMList()).removeEvent((Event)pimItem);
		} catch (PIMException e) {
			Log.e(CoreConfig.logTag, TAG + "deleteItem", e);

			// Any PIMException from the list is logged and becomes SyncException(12), so callers
			// only see SyncException.
			throw new SyncException(12);
		}
	}
    
    @Override
    protected String getDisplayName(PIMItem pimItem) {
    	// Returns null when field 107 is unsupported or reading it fails. If only the date read
    	// fails, the text of field 107 is kept, because the concatenated assignment never
    	// completes. For example, the text "Review" plus the date of field 106 gives "Review "
    	// followed by the formatted date.
    	String displayName = null;
    	Event event = ((Event)pimItem);
    	
    	try {
	        if (_pimList.isSupportedField(107)) {
	        	displayName = event.getString(107, 0);

				if(_pimList.isSupportedField(106)) {
	  				displayName = displayName +  " " + BUtils.formatDisplayDateTime(event.getDate(106, 0));
				}
	        }
    	} catch (Exception e) {
    		Log.e(CoreConfig.logTag, TAG + "getDisplayName", e);
    	}
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getDisplayName() - " + displayName);
    		
        return displayName;
    }
    
    @Override
    protected PIMItem convertItemAfterDecode(int mode, PIMItem item) throws SyncException {
		// no modifications on the format
		return item;
	}

    @Override
	protected void initEncoder() {
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BEventObjectEncoder(_pimList, _xmlStrParam);
		}
	}
    
    @Override
	protected String getExtendedFieldValue(PIMItem pimItem, int fieldId) {
		// Fields 1100, 1102 and 1103 are computed here; any other id returns null.
		switch (fieldId) {
    		case 1100:
				// Casts the shared encoder, so initEncoder must have run before this field is
				// requested.
				return ((BEventObjectEncoder)_pimObjectEncoder).getRRuleString(pimItem);
    		case 1102:
				return BEventObjectEncoder.getExDateString(pimItem);
    		case 1103:
				return CLIENTENUM.DatabaseTypeId.getDatabaseTypeName(_databaseType);
	    }
		// ignore other fields
		return null;
	}
    
    @Override
	protected TProperty getFieldProperty(BFields bFields, String name) {
    	// Field 109 is described by its attribute names alone: each attribute becomes a parameter
    	// with a name and no value, so attributes A and B give two params named A and B. With null
    	// or empty attributes, PropParams is left unset. Every other field uses the base mapping.
    	if (bFields.getFieldId(name) == 109) {
    		// add the field's attributes as PropParams of the property
    		TProperty ret = new TProperty();
    		ret.Name = name;
    		
    		String[] values = bFields.getAttributesList(name);
    		if (values != null && values.length > 0) {
    			ret.PropParams = new TPropParam[values.length];
    			for (int i = 0; i < ret.PropParams.length; i++) {
    				ret.PropParams[i] = new TPropParam();
    				ret.PropParams[i].name = values[i];
    			}
    		}
    		return ret;
    	} else {
    		return super.getFieldProperty(bFields, name); 
    	}
    }
    
    @Override
    protected long getHashCode(PIMItem pimItem, boolean modify) throws SyncException {
    	// The item's own hashCode serves as the change hash; the modify flag has no effect here.
    	return pimItem.hashCode();
    }

    /**
     * Soft delete is not supported for events.
     * @return always false
     */
	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> deleteSyncIds) {
		return false;
	}

	/**
	 * Not supported for events, always returns null.
	 */
	@Override
	public TSyncItem compareAndUpdate(TSyncItem syncItem, IDataConnector.ConflictRules conRules)
			throws SyncException {
		return null;
	}

    /**
     * Date window filter built from day offsets relative to the moment of construction; the window
     * is fixed when the object is created, not when it is used.
     */
    public static class TEventFilter implements IPIMFilterRecord {
            /**
             * sinceMillis and beforeMillis are read directly by the event enumerations for their
             * instance queries.
             */
            protected long sinceMillis;
            /** DateTime since which Events must be loaded */
            private Date sinceDate;
            protected long beforeMillis;
            /** DateTime before which Events must be loaded */
            private Date beforeDate;
            protected boolean meetingOnly;

            public TEventFilter(String day_back, String day_front, boolean filterMeetings) {
                if (BEventConnector.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SYNC - BEventConnector - TEventFilter() with " + day_back + " / " + day_front);
                try {
                    // Both offsets are parsed before anything is assigned, so a bad value in
                    // either leaves both millisecond bounds at 0. Each offset is added to now as
                    // whole days: dayback "-30" gives now minus 30*86,400,000 ms, and dayfront
                    // "90" gives now plus 90 days. The long operands keep the product from
                    // overflowing int.
                    long nbDaysback = Integer.parseInt(day_back);
                    long nbDaysfront = Integer.parseInt(day_front);
   				
                    // convert days to milliseconds relative to now
                    sinceMillis = nbDaysback * 24 * 3600000L + Calendar.getInstance().getTime().getTime();  		
                    sinceDate = new Date(sinceMillis);
        		
                    beforeMillis = Calendar.getInstance().getTime().getTime() + (nbDaysfront * 24 * 3600000L);
                    beforeDate = new Date(beforeMillis);
    			
                    if (BEventConnector.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SYNC - BEventConnector - TEventFilter() since=" + sinceDate.toString() + ", before=" + beforeDate.toString());
                } catch (NumberFormatException e) {
                    // Null dates turn off the window: getFilterRecord then emits no SINCE/BEFORE
                    // clause, and isItemExcluded keeps every item.
                    beforeDate = null;
                    sinceDate = null;
                    Log.e(CoreConfig.logTag, "SYNC - BEventConnector - Exception while converting dayback/dayfront values", e);
                }
                this.meetingOnly = filterMeetings;
            }
    	
            @Override
            public String getFilterRecord() {
                if (BEventConnector.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SYNC - BEventConnector - getFilterRecord()");
                StringBuilder ret = new StringBuilder();
                if (meetingOnly) {
                    ret.append("MEETING&EQ;TRUE&AND;");
                }
                if (sinceDate != null && beforeDate != null) {
                    ret.append("SINCE&EQ;");
                    ret.append(DateTools.formatDateWithSuffix(sinceDate, "000000Z"));
                    ret.append("&AND;BEFORE&EQ;");
                    ret.append(DateTools.formatDateWithSuffix(beforeDate, "000000Z"));
                    if (BEventConnector.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SYNC - BEventConnector - getFilterRecord() = " + ret.toString());
                } 
                return ret.toString();
            }

            @Override
            public boolean isItemExcluded(PIMItem item) {
                // An item is excluded only when a window exists and the item falls outside it; a
                // null item or a missing window keeps the item.
                boolean exclude = true; 
			
                if (item != null && sinceDate != null && beforeDate != null) {
                    long start = item.getDate(106, 0);
                    long end = item.getDate(102, 0);
                    RepeatRule rule = ((Event)item).getRepeat();

                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.logTag, "SYNC - BEventConnector - isItemExcluded() comparing if: ... item  start / end " 
                        + new Date(start).toString() + " / " +  new Date(end).toString()
                        + " ... windo since / before " + sinceDate.toString() 
                        + " / " + beforeDate.toString());
                    }
                
                    if (rule == null) {
                        // A single event is kept when it overlaps the window: end not before since
                        // and start not after before. With a window of 10..20, an event at 5..12
                        // is kept and one at 21..25 is dropped.
                        if (end >= sinceMillis && start <= beforeMillis) {
                            exclude = false;
                        }
                    } else { 
                        long rruleStart = 0;
                        try {
                            // If reading field 64 of the rule fails, rruleStart stays 0, which
                            // counts as inside the window.
                            rruleStart = rule.getDate(64);
                        } catch (Exception e) {
                            Log.e(CoreConfig.logTag, "SYNC - BEventConnector -  Exception in isItemExcluded " + e.toString());
                        }
                        // A recurring event is kept when it starts no later than the window end
                        // and the rule value is 0 or not before the window start.
                        if (start <= beforeMillis && (rruleStart >= sinceMillis || rruleStart == 0 )) {
                            exclude = false;
                        }
                    } 
                } else {
                    exclude = false;
                }
                return exclude;
            }
    }
}
