package com.vallevel.sync.client.connector.event;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.tools.DateTools;

import java.util.Calendar;
import java.util.Date;

public class BEventConnector$TEventFilter implements IPIMFilterRecord {
    	protected long sinceMillis;
    	/** DateTime since which Events must be loaded */
    	private Date sinceDate;
    	protected long beforeMillis;
    	/** DateTime before which Events must be loaded */
    	private Date beforeDate;
    	protected boolean meetingOnly;

    	public BEventConnector$TEventFilter(String day_back, String day_front, boolean filterMeetings) {
    		if (BEventConnector.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SYNC - BEventConnector - TEventFilter() with " + day_back + " / " + day_front);
    		try {
    			// Values are parsed as int, so text outside the int range throws
    			// NumberFormatException and disables the date window.
    			long nbDaysback = Integer.parseInt(day_back);
   				long nbDaysfront = Integer.parseInt(day_front);
   				
    			// convert days to milliseconds relative to now
    			sinceMillis = nbDaysback * 24 * 3600000L + Calendar.getInstance().getTime().getTime();  		
    			sinceDate = new Date(sinceMillis);
        		
   				// The current time is read again, so the two bounds may differ by a few ms from a
   				// single "now".
   				beforeMillis = Calendar.getInstance().getTime().getTime() + (nbDaysfront * 24 * 3600000L);
    			beforeDate = new Date(beforeMillis);
    			
    			if (BEventConnector.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SYNC - BEventConnector - TEventFilter() since=" + sinceDate.toString() + ", before=" + beforeDate.toString());
    		} catch (NumberFormatException e) {
    			// On bad input both dates are cleared, which turns off the date clause and makes
    			// isItemExcluded keep every item; the millis fields stay 0.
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
    		// The date clause is written only when both bounds parsed; with meetingOnly alone the
    		// result ends with a trailing "&AND;".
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
            // Items are excluded by default and kept only when a test below passes.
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
	                // A single event is kept if it overlaps the window at all: it ends at or after
	                // since and starts at or before before.
	                if (end >= sinceMillis && start <= beforeMillis) {
		                exclude = false;
	                }
                } else { 
                	long rruleStart = 0;
                	try {
                		// If the repeat start cannot be read it stays 0, which is treated as
                		// "unknown" and does not exclude the item.
                		rruleStart = rule.getDate(64);
                	} catch (Exception e) {
                		Log.e(CoreConfig.logTag, "SYNC - BEventConnector -  Exception in isItemExcluded " + e.toString());
                	}
	                // A recurring event is kept when it starts by the window end and its repeat
	                // date is at or after since, or is unknown.
	                if (start <= beforeMillis && (rruleStart >= sinceMillis || rruleStart == 0 )) {
		                exclude = false;
	                }
                } 
            } else {
            	// Without an item or a usable window nothing is excluded.
            	exclude = false;
            }
        	return exclude;
		}
}
