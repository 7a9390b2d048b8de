/*
 * Turns app broadcasts into data-collection records by switching on the action and then on an
 * integer ID in the intent extras, calling DataCollectionUtils for each record. Three actions are
 * handled: status updates, launcher DC events and transfer commands. Phase clocks (pairing,
 * content scanning, selection, transfer) are stored in fields the first time their phase is
 * reached, and later events subtract them to report durations in whole seconds. Per-category
 * counters from status updates build up in categoryStatus, selections copy available counts into
 * selected counts, and the transfer-end event records every category as one array. setLogger must
 * run before any broadcast, because most paths log without a null check.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.mct.utils.PermissionUtil.PermissionConstants;
import com.minonia.p2p.helpers.Utils;
import com.minonia.util.Log;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timing fields persist across onReceive calls on the same instance, so durations depend on this
 * receiver having seen the earlier phase events.
 */
public class DCEventsLListener extends BroadcastReceiver {

    private final String logTag = "DCEventsLListener";
    private Log logger = null;
    /**
     * Keyed by category name; each value holds name, available_items/bytes,
     * transferred_items/bytes and failed_items, and after selection also selected_items/bytes and
     * failed_bytes.
     */
    private JSONObject categoryStatus = new JSONObject();
    /**
     * Times are epoch milliseconds from System.currentTimeMillis, and zero means the phase has not
     * been reached yet. Each one is written only while it is still zero or less, so a repeated
     * phase event keeps the first time.
     */
    long contentScanningStartTime = 0;
    long contentScanningEndTime = 0;
    long pairingEndTime = 0;
    long pairingStartTime = 0;
    long selectionStartTime = 0;
    long selectionEndTime = 0;
    /**
     * Set from the first status event 23 that carries a positive total; while it stays zero, each
     * event 23 is treated as that first total.
     */
    long totalPayload = 0;
    long transferStartTime = 0;
    long transferEndTime = 0;
    /**
     * Controls whether status events 8, 14 and 17 send OTG status records, and whether event 28
     * reports link type otg or qr.
     */
    private boolean otgMode = false;
    /**
     * Static, so the choice made by an UPLOAD_SERVER_EVENT is shared by every instance and read by
     * recordUpload.
     */
    private static boolean uploadToQa = false;

    /**
     * Set Logger
     */
    public final void setLogger(Log logger) {
        this.logger = logger;
    }

    /**
     * Events 31 and 32 record OTG status whether or not this flag is set.
     */
    public final void setOtgMode(boolean otgMode) {
        if (null != logger) {
            logger.debug(logTag, "Set Otg mode:" + otgMode);
        }
        this.otgMode = otgMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle any DC events from the app.
        String action = intent.getAction();
        // Every branch below reads its event ID and data from these extras.
        Bundle intentExtras = intent.getExtras();

        // A JSONException from any payload.put ends handling of this broadcast at that point, so
        // records after the failing put are not sent.
        try {
            // One payload object is reused for every record within a case, so later records also
            // carry keys added for earlier ones. In case 31, for example, the duration record also
            // holds status 300 and link_type otg.
            JSONObject payload = new JSONObject();
            if (action.contentEquals("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver")) {
                // Bundle.getInt returns 0 for a missing key, and 0 matches no case, so such a
                // broadcast records nothing.
                switch (intentExtras.getInt("MCT_EVENT_ID")) {
                    case 3:
                    case 4: {
                        // Pairing is timed from the first event 3 or 4 only.
                        if (pairingStartTime <= 0) {
                            pairingStartTime = System.currentTimeMillis();
                        }
                        logger.debug(logTag, "pairingStartTime " + String.valueOf(pairingStartTime));

                        logger.debug(logTag, "Recording " + DCEvents.DC_APPLICATION_DETAILS);
                        // Only the application-details record gets launch_date; the device,
                        // networking and account records are sent with a null payload.
                        payload.put("launch_date", Utils.formatDate(new Date()));
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_APPLICATION_DETAILS, payload, null);

                        logger.debug(logTag, "Recording " + DCEvents.DC_DEVICE_DETAILS);
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_DEVICE_DETAILS, null, null);

                        logger.debug(logTag, "Recording " + DCEvents.DC_NETWORKING_DETAIIS);
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_NETWORKING_DETAIIS, null, null);

                        logger.debug(logTag, "Recording " + DCEvents.DC_ACCOUNT_DETAILS);
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_ACCOUNT_DETAILS, null, null);
                        break;
                    }

                    case 7:
                    case 31: // OTG Peer to Peer Event
                    {
                        if (pairingEndTime <= 0) {
                            pairingEndTime = System.currentTimeMillis();
                        }
                        // Integer division truncates to whole seconds: a start of 1000 ms and an
                        // end of 5500 ms give 4.
                        long pairingTime = (pairingEndTime - pairingStartTime) / 1000;
                        // Only ID 31 sends OTG status 300, and the status and link_type it adds
                        // stay in the payload for the duration record below.
                        if (intentExtras.getInt("MCT_EVENT_ID") == 31) {
                            logger.debug(logTag, "Recording OTG Event 300 " + pairingTime);
                            payload.put("status", "300");
                            payload.put("link_type", "otg");
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_OTG_DETAILS, payload, null);
                        }

                        logger.debug(logTag, "Recording device_pairing_time " + pairingTime);
                        payload.put("device_pairing_time", pairingTime);
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                        // Scanning and selection clocks start when pairing ends, unless event 34
                        // has already started scanning.
                        if (contentScanningStartTime <= 0) {
                            contentScanningStartTime = System.currentTimeMillis();
                        }
                        logger.debug(logTag, "contentScanningStartTime " + String.valueOf(contentScanningStartTime));

                        if (selectionStartTime <= 0) {
                            selectionStartTime = System.currentTimeMillis();
                        }
                        logger.debug(logTag, "selectionStartTime " + String.valueOf(selectionStartTime));
                        break;
                    }
                    case 6: {
                        // The end time is kept from the first event, so a repeated event 6 records
                        // the same scanning time again.
                        if (contentScanningEndTime <= 0) {
                            contentScanningEndTime = System.currentTimeMillis();
                        }
                        long contentScanningTime = (contentScanningEndTime - contentScanningStartTime) / 1000;
                        logger.debug(logTag, "contentScanningEndTime "
                        + String.valueOf(contentScanningEndTime) + " Total Scanning Time="+ contentScanningTime);
                        logger.debug(logTag, "Recording content_scanning_time " + contentScanningTime);
                        payload.put("content_scanning_time", contentScanningTime);
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                        updateCurrentCategoryStatus(intentExtras);
                        break;
                    }

                    case 8: {
                        if (otgMode) {
                            logger.debug(logTag, "Recording OTG Event 301 ");
                            payload.put("status", "301");
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_OTG_DETAILS, payload, null);
                        }
                        break;
                    }
                    case 11: {
                        updateCurrentCategoryStatus(intentExtras);
                        break;
                    }
                    case 12:
                    case 13:
                    case 14: {
                        // A categories string, or a transfer that has already ended, marks a
                        // progress update. Otherwise the event is taken as the end of the
                        // transfer. After the end branch sets transferEndTime, every later 12 to
                        // 14 event goes to the progress branch.
                        if (intentExtras.getString("MCT_EVENT_DATA_CATEGORIES") != null || this.transferEndTime > 0) {
                            // getLong returns 0 when the completed-bytes extra is absent.
                            Long completedBytes = intentExtras.getLong("MCT_EVENT_DATA_COMPLETED_BYTES");
                            logger.debug(logTag, "Recording transferred_payload:" + completedBytes);
                            payload.put("transferred_payload", completedBytes);
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);
                            updateCurrentCategoryStatus(intentExtras);
                        } else {
                            logger.debug(logTag, "Recording transfer_end");
                            payload.put("transfer_end", Utils.formatDate(new Date()));
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_APPLICATION_DETAILS, payload, null);
                            this.transferEndTime = System.currentTimeMillis();
                            // For example, a start of 10000 ms and an end of 70500 ms give a
                            // total_transfer_time of 60.
                            long totalTransferTime = (this.transferEndTime - transferStartTime) / 1000;
                            logger.debug(logTag, "Recording total_transfer_time:" + totalTransferTime);
                            payload.put("total_transfer_time", totalTransferTime);

                            String transferStatus = "success";
                            // Only ID 14 counts as failure; IDs 12 and 13 report success. With OTG
                            // on, the status 302 added here also appears in the duration record
                            // below.
                            if (intentExtras.getInt("MCT_EVENT_ID") == 14) {
                                transferStatus = "failure";
                                if (otgMode) {
                                    logger.debug(logTag, "Recording OTG Event 302 ");
                                    payload.put("status", "302");
                                    DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_OTG_DETAILS, payload, null);
                                }
                            }

                            payload.put("transfer_status", transferStatus);
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                            // Content details are recorded before this event's category counters
                            // are applied, so the array reflects counters from earlier events.
                            logContentDetails(context);
                            updateCurrentCategoryStatus(intentExtras);
                        }
                        break;
                    }

                    case 17:  {
                        if (otgMode) {
                            logger.debug(logTag, "Recording OTG Event 303 ");
                            payload.put("status", "303");
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_OTG_DETAILS, payload, null);
                        }
                        break;
                    }
                    case 22: {
                        updateCurrentCategoryStatus(intentExtras);
                        break;
                    }
                    case 23: {
                        // Scanning time is recorded here only when event 6 has not already ended
                        // the scan; otherwise this case skips straight to the payload figures.
                        if (contentScanningEndTime <= 0) {
                            contentScanningEndTime = System.currentTimeMillis();

                            long contentScanningTime = (contentScanningEndTime - contentScanningStartTime) / 1000;
                            logger.debug(logTag, "contentScanningEndTime "
                            + String.valueOf(contentScanningEndTime)
                            + " Total Scanning Time="+ contentScanningTime);
                            payload.put("content_scanning_time", contentScanningTime);
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);
                        }

                        long totalBytes = intentExtras.getLong("MCT_EVENT_DATA_TOTAL_BYTES");
                        // For example, a first event with 5000000 bytes records total_payload
                        // 5000000. A later event with 2000000 bytes records selected_payload and
                        // selected_bytes of 2000000 with the file count and ETA.
                        if (totalPayload <= 0) {
                            totalPayload = totalBytes;
                            logger.debug(logTag, "Recording total_payload " + totalPayload);
                            payload.put("total_payload", totalPayload);
                        }
                        else {
                            int totalFiles = intentExtras.getInt("MCT_EVENT_DATA_TOTAL_FILES");
                            payload.put("selected_payload", totalBytes);

                            // The ETA is read as hours:minutes:seconds, so "01:02:03" gives 3600 +
                            // 120 + 3 = 3723 seconds. A string with fewer than three parts, such
                            // as an empty one, leaves the estimate at 0.
                            String mctETA = intentExtras.getString("MCT_EVENT_ETA", "");
                            long transferTimeEstimate = 0;
                            if (null != mctETA) {
                                String ETAEleemnts[] = mctETA.split(":");
                                if (ETAEleemnts.length > 2) {
                                    transferTimeEstimate = (Integer.parseInt(ETAEleemnts[0]) * 60 * 60) + Integer.parseInt(ETAEleemnts[1]) * 60 + Integer.parseInt(ETAEleemnts[2]);
                                }
                            }

                            logger.debug(logTag, "Recording initial_transfer_estimate " + transferTimeEstimate);
                            payload.put("initial_transfer_estimate", transferTimeEstimate);

                            logger.debug(logTag, "Recording selected_bytes " + totalBytes);
                            payload.put("selected_bytes", totalBytes);

                            logger.debug(logTag, "Recording selected_items " + totalFiles);
                            payload.put("selected_items", totalFiles);
                        }

                        // Payload can contain selected_payload or total_payload
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                        break;
                    }

                    // The link type depends only on otgMode at the time this event arrives.
                    case 28: {
                        logger.debug(logTag, "Recording " + DCEvents.DC_NETWORKING_DETAIIS + " link_type");
                        if (otgMode) {
                            payload.put("link_type", "otg");
                        } else {
                            payload.put("link_type", "qr");
                        }
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_NETWORKING_DETAIIS, payload, null);
                        break;
                    }

                    case 29: {
                        logger.debug(logTag, "Recording " + DCEvents.DC_NETWORKING_DETAIIS + " link_type");
                        payload.put("link_type", "cloud");
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_NETWORKING_DETAIIS, payload, null);
                        break;
                    }

                    case 32: {
                        // A transfer that has already started gives status 305, otherwise 304.
                        // This is recorded without checking otgMode.
                        if (this.transferStartTime > 0) {
                            logger.debug(logTag, "Recording OTG Event 305");
                            payload.put("status", "305");
                        } else {
                            logger.debug(logTag, "Recording OTG Event 304");
                            payload.put("status", "304");
                        }
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_OTG_DETAILS, payload, null);
                        break;
                    }
                    case 33: {
                        // The selection end and transfer start are each kept from their first
                        // event; launcher event 22 sets the same fields, so whichever arrives
                        // first fixes them.
                        if (selectionEndTime <= 0) {
                            selectionEndTime = System.currentTimeMillis();
                        }

                        // For example, selection from 20000 ms to 95000 ms gives 75 seconds.
                        long selectionTime = (selectionEndTime - selectionStartTime) / 1000; // convert to seconds
                        logger.debug(logTag, "selectionEndTime=%d, Total Selection Time=%d", selectionEndTime, selectionTime);

                        if (transferStartTime <= 0) {
                            transferStartTime = System.currentTimeMillis();
                        }
                        logger.debug(logTag, "Set transferStartTime=%d (sec)", transferStartTime/1000);

                        logger.debug(logTag, "Recording %s=%d", "content_selection_time", selectionTime);
                        payload.put("content_selection_time", selectionTime);

                        logger.debug(logTag, "Recording %s", "transfer_start");
                        payload.put("transfer_start", Utils.formatDate(new Date()));

                        logger.debug(logTag, "Recording content_selection:" + intentExtras.getInt("partial_transfer", 0));
                        // partial_transfer defaults to 0 when the extra is absent.
                        payload.put("content_selection", intentExtras.getInt("partial_transfer", 0));

                        logger.debug(logTag, "Recording selected_payload:" + intentExtras.getLong("selected_bytes", 0L));
                        payload.put("selected_payload", intentExtras.getLong("selected_payload", 0L));

                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);
                        break;
                    }
                    case 34: {
                        if (contentScanningStartTime <= 0) {
                            contentScanningStartTime = System.currentTimeMillis();
                        }

                        logger.debug(logTag, "contentScanningStartTime " + String.valueOf(contentScanningStartTime));
                        break;
                    }
                }
            } else if (action.contentEquals("com.minonia.mct.android.ui.launcher_dc_event")) {
                // Launcher events use their own ID key, so their numbers are separate from the
                // status-update IDs above.
                switch (intentExtras.getInt("LAUNCHER_DC_EVENT_ID")) {
                    case 1: {
                        // The completion broadcast is sent only after recordUpload has returned
                        // from recording the upload event.
                        recordUpload(context);
                        MCTBroadcastManager mctBroadcastManager = MCTBroadcastManager.getInstance(context);
                        Intent uploadcompletedIntent = new Intent("com.minonia.mct.android.ui.upload_dc_records_completed");
                        mctBroadcastManager.sendBroadcast(uploadcompletedIntent);
                        break;
                    }
                    case 22: {
                        // Records the same selection and transfer-start fields as status event 33,
                        // then adds one additional-details record per permission key.
                        if (selectionEndTime <= 0) {
                            selectionEndTime = System.currentTimeMillis();
                        }

                        long selectionTime = (selectionEndTime - selectionStartTime) / 1000;
                        logger.debug(logTag, "selectionEndTime "
                                + String.valueOf(selectionEndTime)
                                + " Total Selection Time="+ selectionTime);

                        if (transferStartTime <= 0) {
                            transferStartTime = System.currentTimeMillis();
                        }
                        logger.debug(logTag, "transferStartTime " + String.valueOf(transferStartTime));

                        logger.debug(logTag, "Recording content_selection_time:" + selectionTime);
                        payload.put("content_selection_time", selectionTime);

                        logger.debug(logTag, "Recording transfer_start");
                        payload.put("transfer_start", Utils.formatDate(new Date()));

                        logger.debug(logTag, "Recording content_selection:" + intentExtras.getInt("partial_transfer", 0));
                        payload.put("content_selection", intentExtras.getInt("partial_transfer", 0));

                        logger.debug(logTag, "Recording selected_payload:" + intentExtras.getLong("selected_bytes", 0L));
                        payload.put("selected_payload", intentExtras.getLong("selected_payload", 0L));

                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                        logger.debug(logTag, "Recording Permissions");
                        // Only contacts and SMS are checked against granted permissions; the other
                        // five keys are always reported as granted.
                        logPermissionStatus("permission_contacts", PermissionUtil.hasPermissions(context, PermissionConstants.PERMS_CONTACTS), context);
                        logPermissionStatus("permission_messages", PermissionUtil.hasPermissions(context, PermissionConstants.PERMS_SMS), context);

                        logPermissionStatus("permission_calllogs", true, context);
                        logPermissionStatus("permission_photos", true, context);
                        logPermissionStatus("permission_videos", true, context);
                        logPermissionStatus("permission_music", true, context);
                        logPermissionStatus("permission_documents", true, context);

                        break;
                    }

                    case 23: {
                        // Codes of zero or less, including the default when the extra is missing,
                        // are not recorded.
                        int errorCode = intentExtras.getInt("LAUNCHER_DC_ERROR_CODE", 0);
                        if (errorCode > 0) {
                            logger.debug(logTag, "Recording Error:" + errorCode);
                            DataCollectionUtils.getInstance().recordError(errorCode);
                        }
                        break;
                    }

                    case 24: { // APP_SESSIONID
                        // The session id is passed to dispatchToHandler only when the extra holds
                        // a value.
                        String appSessionId = intentExtras.getString("APP_SESSION_ID", null);
                        if (null != appSessionId) {
                            logger.debug(logTag, "Recording app session id:" + appSessionId);
                            DataCollectionUtils.getInstance().dispatchToHandler(appSessionId);
                        }
                    }
                }
            } else if (action.contentEquals("com.minonia.mct.transferCommand")) {
                // Transfer commands use COMMAND_ID, and for IDs 1 and 10 the selection string is
                // read straight from the intent.
                switch (intentExtras.getInt("COMMAND_ID")) {
                    case 1:
                    case 10: {
                        String catSelection = intent.getStringExtra("CATEGORY_SELECTION");
                        if (catSelection == null) {
                            catSelection = intent.getStringExtra("PARTIAL_TRANSFER_EXTRA");
                        }

                        if (null != catSelection) {
                            logger.debug(logTag, "Recording selected_items " + catSelection);
                            boolean allCategories = false;
                            int timeLineDays = -1;
                            // Both "all.sync" and "all.sync:all" select everything with
                            // time_line_days -1. Another string containing "all.sync", such as
                            // "all.sync:6mo", takes the timespan after the last colon, giving 180.
                            // Any other string is a list of name:timespan entries separated by
                            // semicolons.
                            if ( catSelection.contentEquals("all.sync:all") || catSelection.contentEquals("all.sync")) {
                                allCategories = true;
                            } else if (catSelection.contains("all.sync")) {
                                allCategories = true;
                                int idx = catSelection.lastIndexOf(":");
                                // The colon must sit at index 2 or later; otherwise no timespan is
                                // parsed and time_line_days stays -1.
                                if (idx > 1) {
                                    timeLineDays = parseTimespanDays(catSelection.substring(idx + 1));
                                }
                            }
                            else {
                                String[] categories = catSelection.split(";");
                                String firstTimespan = null;
                                for (int i = 0; i < categories.length; i++) {
                                    int endIdx = categories[i].lastIndexOf(":");
                                    // Entries need a name of at least two characters before the
                                    // last colon. For "photos:3mo;videos:1yr", both categories are
                                    // selected and time_line_days is 90.
                                    if (endIdx > 1) {
                                        // Get categories
                                        String catName = categories[i].substring(0, endIdx);
                                        if (firstTimespan == null) { // Only the first category's timespan is used
                                            firstTimespan = categories[i].substring(endIdx + 1);
                                            // firstTimespan is fixed even when parsing yields -1,
                                            // so a later entry's valid timespan is never tried.
                                            timeLineDays = parseTimespanDays(firstTimespan);
                                        }
                                        // Only categories already present in categoryStatus from
                                        // status updates are affected.
                                        setSelectedCategory(catName);
                                    } else {
                                        logger.debug(logTag, "Invalid Category:"  + categories[i]);
                                    }
                                }
                            }

                            logger.debug(logTag, "Recording Time_line_days:" + timeLineDays);
                            payload.put("time_line_days", timeLineDays);
                            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_APPLICATION_DETAILS, payload, null);

                            // Marks only the categories already known from status updates, after
                            // the application record has been sent.
                            if (allCategories) {
                                markAllCategoriesSelected();
                            }

                        } else {
                            logger.error(logTag, "null category selection, error");
                        }
                        break;
                    }
                    // Records cancel status, then logs error code 205 through recordError.
                    case 5: {
                        logger.debug(logTag, "Recording transfer_status cancel");
                        payload.put("transfer_status", "cancel");
                        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                        int errorCode = 205;
                        logger.debug(logTag, "Recording Error " + errorCode);
                        DataCollectionUtils.getInstance().recordError(errorCode);
                        break;
                    }
                    case 9: {
                        // The value is a JSON string whose DC_RECORD_TYPE selects the action; a
                        // missing type becomes "" and matches nothing.
                        String detailsJSON = intentExtras.getString("DC_RECORD_DETAILS");
                        if (null != detailsJSON && detailsJSON.length() > 0) {
                            // This inner catch keeps a malformed details string from reaching the
                            // outer handler; it is only logged.
                            try {
                                JSONObject json = new JSONObject(detailsJSON);
                                String jsonEvent = "";
                                if (json.has("DC_RECORD_TYPE")) {
                                    jsonEvent = json.getString("DC_RECORD_TYPE");
                                }

                                // Track transfer status
                                if (jsonEvent.contentEquals("Abandoned")) {
                                    logger.debug(logTag, "Recording transfer_status abandoned");
                                    payload.put("transfer_status", "abandoned");
                                    DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_FUNCTIONAL_DURATION_DETAILS, payload, null);

                                    int errorCode = 213;
                                    logger.debug(logTag, "Recording Error " + errorCode);
                                    DataCollectionUtils.getInstance().recordError(errorCode);
                                    // An abandoned transfer triggers an upload right away instead
                                    // of waiting for launcher event 1.
                                    recordUpload(context);
                                }

                                if (jsonEvent.contentEquals("PAGE_EVENT")) {

                                    String pageId = "";
                                    int dcPage = 0;
                                    if (json.has("DC_PAGE_ID")) {
                                        pageId = json.getString("DC_PAGE_ID");
                                    }

                                    // An empty or missing page id records nothing.
                                    if (pageId.length() > 0) {
                                        if (json.has("DC_PAGE_EVENT")) {
                                            dcPage = json.getInt("DC_PAGE_EVENT");
                                        }

                                        // DC_PAGE_EVENT 1 records page enter and 2 records page
                                        // left; other values and a missing key (left at 0) are
                                        // ignored.
                                        if (dcPage == 1) {
                                            DataCollectionUtils.getInstance().recordPageEvent(DCEvents.DC_PAGE_ENTER, pageId);
                                        } else if (dcPage == 2) {
                                            DataCollectionUtils.getInstance().recordPageEvent(DCEvents.DC_PAGE_LEFT, pageId);
                                        }
                                    }
                                } else if (jsonEvent.contentEquals("SESSION_ID_EVENT")) {
                                    if (json.has("SESSION_ID")) {
                                        String extSession = json.getString("SESSION_ID");
                                        logger.debug(logTag, "External Session Id:" + extSession);
                                        payload.put("key", "External_Session");
                                        payload.put("value", extSession);
                                        DataCollectionUtils.getInstance().recordEvent(context,  DCEvents.DC_ADDITIONAL_DETAILS, payload, null);
                                    }
                                } else if (jsonEvent.contentEquals("UPLOAD_SERVER_EVENT")) {
                                    if (json.has("UPLOAD_SERVER")) {
                                        int server = json.getInt("UPLOAD_SERVER");
                                        // Server 1 clears the flag and 2 sets it; any other value
                                        // leaves the previous choice unchanged.
                                        if (server == 1) {
                                            uploadToQa = false;
                                        }
                                        else if (server == 2) {
                                            uploadToQa = true;
                                        }
                                        logger.debug(logTag, "Set Upload to Qa:" + uploadToQa);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                logger.error(logTag, "Exception in DCEventListener::onReceive");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.error(logTag, "Exception in onReceive");
        }
    }

    /**
     * Copies available counts into selected counts for every category currently in categoryStatus;
     * only existing keys are rewritten, none are added.
     */
    private void markAllCategoriesSelected() {
        Iterator<String> iter = categoryStatus.keys();
        while (iter.hasNext()) {
            setSelectedCategory(iter.next());
        }
    }

    /**
     * All Items were marked for transfer for this category
     */
    private void setSelectedCategory(String name) {
        // A name that is not in categoryStatus is ignored. A category stored only from zero-byte
        // updates has no available_items, so getInt throws and the catch leaves that category
        // unselected.
        JSONObject category = null;
        try {
            if (categoryStatus.has(name)) {
                category = categoryStatus.getJSONObject(name);
            }

            if (category != null) {
                int availItem = category.getInt("available_items");
                Long availBytes = category.getLong("available_bytes");
                category.put("selected_items", availItem);
                category.put("selected_bytes", availBytes);
                categoryStatus.put(name, category);
                logger.debug(logTag, "Selected Category " + name + " Selected Bytes:" + availBytes + " Selected Items:" + availItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.debug(logTag, "Exception in setSelectedCategory");
        }
    }

    /**
     * Missing extras read as null for the category and 0 for the counts. Returns true only when
     * the counters were written.
     */
    private boolean updateCurrentCategoryStatus(Bundle intentExtras) {
        boolean statusUpdated = false;
        String curCategory = intentExtras.getString("MCT_EVENT_CURRENT_CATEGORY");
        Long totalBytes = intentExtras.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
        Long transBytes = intentExtras.getLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY");
        int totalItems = intentExtras.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
        int transItems = intentExtras.getInt("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY");
        int errItems = intentExtras.getInt("MCT_EVENT_DATA_ERROR_FILES_CATEGORY");

        try {
            if (curCategory != null && curCategory.length() > 0) {
                JSONObject catStatus = null;
                if (categoryStatus.has(curCategory)) {
                    catStatus = categoryStatus.getJSONObject(curCategory);
                } else {
                    catStatus = new JSONObject();
                }

                // Even when this is skipped, the object is stored below, so a zero-byte first
                // update leaves an empty entry for the category.
                if (totalBytes > 0) { // Ignore 0 byte updates.
                    catStatus.put("name", curCategory);
                    catStatus.put("available_items", totalItems);
                    catStatus.put("available_bytes", totalBytes);
                    catStatus.put("transferred_bytes", transBytes);
                    catStatus.put("transferred_items", transItems);
                    catStatus.put("failed_items", errItems);
                    if (catStatus.has("selected_bytes")) {
                        long selBytes = catStatus.getLong("selected_bytes");
                        // For example, 1000 selected bytes with 800 transferred gives 200
                        // failed_bytes, so the figure depends on a selection having come first.
                        catStatus.put("failed_bytes", selBytes - transBytes);
                    }
                    statusUpdated = true;
                }

                categoryStatus.put(curCategory, catStatus);
            } else {
                logger.debug(logTag,"getCurrentCatStatus - null category ignore");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.error(logTag, e.getMessage());
            logger.error(logTag, "Exception in getCurrentCatStatus" + intentExtras);
        }

        return statusUpdated;
    }

    /**
     * Collects each category object in key-iteration order into one array and records it as
     * content details with a null payload. A key whose value cannot be read is skipped.
     */
    private void logContentDetails(Context context) {

        JSONArray cat = new JSONArray();
        Iterator<String> iter = categoryStatus.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                cat.put(categoryStatus.get(key));
            } catch (JSONException e) {
                continue;
            }
        } // Ends While

        logger.debug(logTag, "Recording " + DCEvents.DC_CONTENT_DETAILS + ":" + cat.toString());
        DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_CONTENT_DETAILS, null, cat);
    }

    /**
     * Checks for 3mo (90 days), then 6mo, then 1yr (365 days); anything else is logged and returns
     * -1.
     */
    private int parseTimespanDays(String timespan) {
        int days = -1;
        if(timespan.contains("3mo")) {
            days = 3 * 30;
        }
        else if(timespan.contains("6mo")) {
            // 6mo is counted as six 30-day months
            days = 6 * 30;
        } else if(timespan.contains("1yr")) {
            days = 365;
        }
        else {
            logger.error(logTag, "Invalid timespan " + timespan);
        }

        return days;
    }

    /**
     * Sends the upload event with a null payload for the default server, or with {"UPLOAD_SERVER":
     * 2} when uploadToQa is set.
     */
    private void recordUpload(Context context) {
        JSONObject obj = new JSONObject();
        try {

            if (uploadToQa) {
                obj.put("UPLOAD_SERVER", 2);
            } else {
                obj = null;
            }

            logger.debug(logTag, "Calling DC_UPLOAD Upload To QA:" + uploadToQa);
            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_UPLOAD, obj, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each permission becomes its own additional-details record, with the value sent as the string
     * "1" or "0".
     */
    private void logPermissionStatus(String key, boolean granted, Context context) {
        try {
            JSONObject permissionInfo = new JSONObject();
            logger.debug(logTag, key + " " + granted);
            permissionInfo.put("key", key);
            permissionInfo.put("value", (granted ? 1 : 0) + "");
            DataCollectionUtils.getInstance().recordEvent(context, DCEvents.DC_ADDITIONAL_DETAILS, permissionInfo, null);
        } catch (JSONException e) {
            e.printStackTrace();
            logger.error(logTag, "Exception in logPermissionStatus");
        }
    }
}
