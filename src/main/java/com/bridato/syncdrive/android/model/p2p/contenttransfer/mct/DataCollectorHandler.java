/*
 * Turns content-transfer data collections into instrumentation events. The long constructor holds
 * source and target DataCollections for prepareCrashUpload. That path repairs transfer dates,
 * merges both sides under a shared static session ID, localizes content names, sends each table
 * row as an Event, and then clears the merged data. The short constructor holds one table name and
 * a Base for reportAnalytics, which sends those values as a single event. Each method relies only
 * on fields its own constructor sets; the rest stay null. Both senders replace empty values with
 * "0" and then fire MctUpdateBroadcast with 15.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.events.Event;
import com.minonia.p2p.containers.datacollector.Account;
import com.minonia.p2p.containers.datacollector.Application;
import com.minonia.p2p.containers.datacollector.Base;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.NPValue;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.helpers.Utils;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class DataCollectorHandler
{
    static final String TAG = DataCollectorHandler.class.getSimpleName();

    private Context context;
    /**
     * Written as the opco of both collections in prepareForUpload.
     */
    protected String transferKey;
    private DataCollection dataCollection;
    /**
     * May be null; prepareForUpload then uses a new empty DataCollection in its place.
     */
    private DataCollection sourceCollection;
    private String tableName;
    private Base base;
    private String firstId;
    private String secondId;
    private String thirdId;
    private Log log;
    /**
     * Static, so one session ID is shared by every instance and by the static getter and setter.
     * It is generated once and then reused until it is set again.
     */
    private static String appSessionId = null;

    /**
     * Marked for injection, yet both constructors also assign it directly from their parameter.
     */
    @Inject
    protected InstrumentationManager mInstrumentationManager;
    
    /**
     * Comma-separated table keys whose rows reportCollection skips; each entry is trimmed before
     * comparison.
     */
    private String excludedKeys;

    private UncaughtExceptionHelper uncaughtExceptionHelper; 

    /**
     * Set-up for the merge path (prepareCrashUpload); tableName and base stay null, so
     * reportAnalytics cannot be used on this instance.
     */
    public DataCollectorHandler(Log log, String excludedKeys, String transferKey, DataCollection dataCollection,
            DataCollection sourceCollection, Context context, String firstId, String secondId, String thirdId, InstrumentationManager instrumentationManager,
            UncaughtExceptionHelper uncaughtExceptionHelper)
    {
        this.log = log;
        this.excludedKeys = excludedKeys;
        this.transferKey = transferKey;
        this.dataCollection = dataCollection;
        this.sourceCollection = sourceCollection;
        this.context = context;
        this.firstId = firstId;
        this.secondId = secondId;
        this.thirdId = thirdId;
        this.uncaughtExceptionHelper = uncaughtExceptionHelper;
        this.mInstrumentationManager = instrumentationManager;

        this.log.i(TAG, "DataCollectorHandler initialised");
    }

    /**
     * Set-up for reportAnalytics; dataCollection, sourceCollection, transferKey, excludedKeys and
     * uncaughtExceptionHelper stay null, so prepareCrashUpload cannot be used on this instance.
     */
    public DataCollectorHandler(Log log, String tableName, Base base, Context context, InstrumentationManager instrumentationManager)
    {
        this.log = log;
        this.tableName = tableName;
        this.base = base;
        this.context = context;
        this.mInstrumentationManager = instrumentationManager;

        this.log.d(TAG, "DataCollectionHandler init for table=%s", tableName);
    }

    public final void reportAnalytics()
    {
        // Wraps the single Base row in the same table-to-rows shape that reportCollection walks,
        // which yields one event keyed by tableName.
        HashMap<String, List<Map<String, String>>> m = new HashMap<String, List<Map<String, String>>>();

        List<Map<String, String>> values = new ArrayList<Map<String, String>>();

        // fillEmptyValues below writes into the map that getValues returned.
        values.add(base.getValues());

        m.put(tableName, values);

        String key;
        for (Map.Entry<String, List<Map<String, String>>> entry : m.entrySet())
        {
            key = entry.getKey();
            for (Map<String, String> value : entry.getValue())
            {
                fillEmptyValues(value);

                Event event = new Event(key, value);

                mInstrumentationManager.sendEvent(event);

                log.d(TAG, "MCT analytics: " + key + " -> " + value);
            }
        }
        
        // Sent once after all events, with the same value that reportCollection uses.
        MctUpdateBroadcast.sendEvent(context, 15);
    }

    public final void prepareCrashUpload()
    {
        // error code 1003 marks an uncaught exception that has to be cleared after the upload
        boolean containsUncaughtException = dataCollection.getErrors().getErrorCounts().containsKey(1003);

        prepareForUpload(containsUncaughtException);
    }

    /**
     * synchronized serializes calls on the same handler instance. The order is fixed: repair the
     * dates, merge, set the session ID, report, clear the crash flag, then clear the merged data.
     */
    private synchronized void prepareForUpload(boolean isReportingCrash)
    {
        log.d(TAG, "prepareForUpload: isReportingCrash=%b", isReportingCrash);

        if (sourceCollection == null)
        {
            sourceCollection = new DataCollection();
            log.d(TAG, "Source cannot be retrieved");
        }

        // Both sides get the same opco before they are merged.
        sourceCollection.setOpco(transferKey);
        dataCollection.setOpco(transferKey);

        // Sanity check: make sure the transfer start date is not greater than
        // the transfer end date, if either of them are valid
        Application application = dataCollection.getApplication();
        Map<String, String> applicationMap = application.getValues();
        Date transferStart = getDateFromData(applicationMap, "transfer_start");
        Date transferEnd = getDateFromData(applicationMap, "transfer_end");

        // Invalid means null, exactly epoch 0, or later than the current clock (see
        // isInvalidDate).
        if (isInvalidDate(transferStart))
        {
            log.d(TAG, "Invalid start date: %s; Resetting to new Date()", formatDate(transferStart));
            transferStart = new Date();
            application.setTransferStart(transferStart);
        }

        // transferStart has already been repaired, so it is never null here. The ||
        // short-circuits, so a null transferEnd never reaches getTime. For example, a start at
        // 12:00 with an end at 11:00 resets the end to now.
        if (isInvalidDate(transferEnd) || transferStart.getTime() > transferEnd.getTime())
        {
            log.d(TAG, "Invalid end date: %s; Resetting to new Date()", formatDate(transferEnd));
            application.setTransferEnd(new Date());
        }

        MergedCollection mergedCollection = new MergedCollection(sourceCollection, dataCollection);
        // If appSession Id is null then we must generate a new guid for the application session ID
        if(appSessionId == null){
            appSessionId = UUID.randomUUID().toString();
        }
        this.appSessionId = appSessionId;
        // Both sides of the merge carry the same session ID before synchronize runs.
        mergedCollection.getSource().setSessionId(appSessionId);
        mergedCollection.getTarget().setSessionId(appSessionId);
        log.d(TAG, "appSessionID = " + appSessionId);
        mergedCollection.synchronize();
        if ((sourceCollection.getApplication() != null) && (dataCollection.getApplication() != null)){
            // copy the target's timeline days to the source
            int timeLineDays = dataCollection.getApplication().getInt("time_line_days");
            sourceCollection.getApplication().putInt("time_line_days", timeLineDays);
        }  
        /* 
         * Remove source feedback.
         */
        sourceCollection.getFeedback().clear();
        
        if (!DataCollection.hasFeedback) {
        	/* 
             * Remove target feedback if the user didn't make any feedback.
             */
        	dataCollection.getFeedback().clear();
        }

        // localize the target's content names
         localizeContentNames(mergedCollection.getTarget().getContents().getContents());

        // Reporting happens before the crash flag is cleared and before mergedCollection.clear, so
        // the events still see the full merged data.
        reportCollection(mergedCollection);

        // if there was a crash, clear it
        if (isReportingCrash)
        {
            // Cleared only after the events have been sent, and only when error 1003 was present.
            uncaughtExceptionHelper.clearUncaughtException();
        }

        mergedCollection.clear();
    }

    private static String formatDate(Date date)
    {
        return date == null ? "null" : date.toString();
    }

    private static boolean isInvalidDate(Date date)
    {
        // Example: a stored time of 0 ms counts as invalid, and so does any time even 1 ms ahead
        // of System.currentTimeMillis().
        return date == null || date.getTime() == 0 || date.getTime() > System.currentTimeMillis();
    }

    /**
     * Returns null for a missing, empty or unparsable value, or when parseDate itself returns
     * null. Parse exceptions are logged and swallowed, never thrown.
     */
    private Date getDateFromData(Map<String, String> appData, String key)
    {
        Date date = null;

        String dateAsString = appData.get(key);
        if (!TextUtils.isEmpty(dateAsString))
        {
            try
            {
                date = Utils.parseDate(dateAsString);
                if (date != null)
                {
                    log.d(TAG, "getDateFromData: Date retrieved for key: %s; date=%s",
                            key, date.toString());
                }
                else
                {
                    log.d(TAG, "getDateFromData: Null date parsed for key: %s", key);
                }
            }
            catch (Exception e)
            {
                log.d(TAG, "getDateFromData: Invalid value for key: %s", key);
                e.printStackTrace();
            }
        }
        else
        {
            log.d(TAG, "getDateFromData: Empty value for key: %s", key);
        }

        return date;
    }

    private void reportCollection(MergedCollection mergedCollection)
    {
        // MCTAdditional is added to the toMap result; putAll would replace a toMap entry of the
        // same name.
        Map<String, List<Map<String, String>>> m = mergedCollection.toMap();
        m.putAll(buildAdditionalData(mergedCollection));
        
        String key;
        for (Map.Entry<String, List<Map<String, String>>> entry : m.entrySet())
        {
            key = entry.getKey();
            for (Map<String, String> value : entry.getValue())
            {
                // The test depends only on the key, so break, rather than continue, drops every
                // row of a feedback or excluded table at once and moves on to the next key.
                if (!"MCTUserFeedback".equals(key) && !isExcludedKey(key))
                {
                    fillEmptyValues(value);
                    
                    Event event = new Event(key, value);

                    mInstrumentationManager.sendEvent(event);

                    log.d(TAG, "MCT analytics: " + key + " -> " + value);

                }
                else
                {
                	break;
                }
            }
        }
        
        MctUpdateBroadcast.sendEvent(context, 15);
    }
    
    /**
     * Example: "A, B" splits into "A" and " B", and trimming lets "B" match. A null excludedKeys
     * excludes nothing.
     */
    private boolean isExcludedKey(String key)
    {
        if (excludedKeys != null)
        {
            for (String excluded : excludedKeys.split(","))
            {
                if (excluded.trim().equals(key))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Public counterpart to reportCollection that sends only MCTUserFeedback rows that are
     * non-empty and whose origin equals "target", ignoring case. Unlike reportCollection, it sends
     * no MctUpdateBroadcast.
     */
    public final void reportFeedback(MergedCollection mergedCollection)
    {
    	Map<String, List<Map<String, String>>> m = mergedCollection.toMap();
        m.putAll(buildAdditionalData(mergedCollection));

        String key;
        for (Map.Entry<String, List<Map<String, String>>> entry : m.entrySet())
        {
        	key = entry.getKey();
            for (Map<String, String> value : entry.getValue())
            {
            	if ("MCTUserFeedback".equals(key) && 
            			(value.size() != 0) && 
            			value.containsKey("origin") && 
            			value.get("origin").equalsIgnoreCase("target"))
                {
                    fillEmptyValues(value);

                    Event event = new Event(key, value);

                    mInstrumentationManager.sendEvent(event);

                    log.d(TAG, "MCT analytics: FEEDBACK : " + key + " -> " + value);

                }
            }      
        }
    }

    /**
     * Only the values of existing keys are replaced, so the key set does not change during
     * iteration. StringUtils.isEmpty is true for both null and "", so {"count": "", "name": null}
     * becomes {"count": "0", "name": "0"}.
     */
    private static void fillEmptyValues(Map<String, String> data)
    {
        for (String key : data.keySet())
        {
            if (StringUtils.isEmpty(data.get(key)))
            {
                data.put(key, Integer.toString(0));
            }
        }
    }

    /**
     * Builds one extra table, MCTAdditional, whose rows are the source NPValues followed by the
     * target NPValues.
     */
    private Map<String, List<Map<String, String>>> buildAdditionalData(MergedCollection mergedCollection)
    {
        HashMap<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
        List<Map<String, String>> dataList = collectValues(mergedCollection.getSource().getNpValues(),
                mergedCollection.getTarget().getNpValues());
        map.put("MCTAdditional", dataList);
        return map;
    }

    private static List<Map<String, String>> collectValues(NPValues sourceVals, NPValues targetVals)
    {
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();

        List<NPValue> sourceValList = sourceVals.getItems();
        // A null item list on either side is skipped, leaving only the other side's rows.
        if (sourceValList != null)
        {
            for (int i = 0; i < sourceValList.size(); i++)
            {
                values.add(sourceValList.get(i).getValues());
            }
        }

        List<NPValue> trgVal = targetVals.getItems();
        if (trgVal != null)
        {
            for (int i = 0; i < trgVal.size(); i++)
            {
                values.add(trgVal.get(i).getValues());
            }
        }

        return values;
    }

    /**
     * Matching is case-insensitive through toLowerCase, so "Photos.Sync" maps to category_photos.
     * Names that match no case are left unchanged.
     */
    private void localizeContentNames(List<Content> contentList)
    {
        for (Content content : contentList)
        {
            String contentName = content.getString("name");
            // A null name throws here.
            switch (contentName.toLowerCase())
            {
            case "photos.sync":
                content.putString("name", context.getResources().getString(R.string.category_photos));
                break;
            case "videos.sync":
                content.putString("name", context.getResources().getString(R.string.category_videos));
                break;
            case "contacts.sync":
                content.putString("name", context.getResources().getString(R.string.category_contacts));
                break;
            case "contacts.sync.nontransferrable":
                content.putString("name", context.getResources().getString(R.string.category_non_transferrable_contacts));
                break;
            case "calllogs.sync":
                content.putString("name", context.getResources().getString(R.string.category_call_logs));
                break;
            case "music.sync":
                content.putString("name", context.getResources().getString(R.string.category_music));
                break;
            case "document.sync":
                content.putString("name", context.getResources().getString(R.string.category_documents));
                break;
            case "messages.sync":
                content.putString("name", context.getResources().getString(R.string.category_messages));
                break;
            case "google.contacts.sync":
                content.putString("name", context.getResources().getString(R.string.category_google_contacts));
                break;
            case "userdictionary":
                content.putString("name", context.getResources().getString(R.string.category_user_dictionary));
                break;
            case "wallpapers":
                content.putString("name", context.getResources().getString(R.string.category_wallpapers));
                break;
            case "bookmarks":
                content.putString("name", context.getResources().getString(R.string.category_bookmarks));
                break;
            case "applications":
                content.putString("name", context.getResources().getString(R.string.category_applications));
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Does nothing when identifiers are disabled. Otherwise it fills imei, msisdn, iccid and imsi
     * in that order from TelephonyManager. A SecurityException is logged rather than thrown, and
     * any values already written before it stay in the account.
     */
    public static void populateDeviceInfo(Context context, Account account, String defaultMsisdn, boolean isDeviceIdentifiersEnabled) {     
        try {    
            if (isDeviceIdentifiersEnabled){
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                account.putString("imei", tm.getDeviceId());
                              
                String msisdn = tm.getLine1Number();
                
                // The device's own line number wins; defaultMsisdn is used only when that number
                // is empty and the default is not.
                if (TextUtils.isEmpty(msisdn) && !TextUtils.isEmpty(defaultMsisdn)) {
                    msisdn = defaultMsisdn;
                }
                
                // The msisdn value is written only when the boolean resource R.bool.h is true;
                // otherwise the literal "na" is stored.
                account.putString("msisdn", context.getResources().getBoolean(R.bool.h) ? msisdn : "na");
                account.putString("iccid", tm.getSimSerialNumber());
                account.putString("imsi", tm.getSubscriberId());  
            }
        }
        catch (SecurityException e) {
            // A new LogImpl is created because this static method has no access to the instance
            // log.
            new LogImpl().i("DataCollectionHandler.populate", "Required permissions for Android M", e);
        }
    }

    public static String getAppSessionId()
    {
        // Null until prepareForUpload has run or setAppSessionId has supplied a value.
        return appSessionId;
    }
    
    public static void setAppSessionId(String appSessionId)
    {
        // Setting null makes the next prepareForUpload generate a fresh UUID.
        DataCollectorHandler.appSessionId = appSessionId;
    }

}
