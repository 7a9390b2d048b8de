/*
 * Gathers device, account, network, application, content, timing and feedback details into one
 * static DataCollection and hands it, with an optional source-device collection, to an upload
 * handler. Callers get the lazily created singleton and call recordEvent with a DCEvents key.
 * recordEvent stores the Context that the private recorders, getDeviceId, getAppVersion and
 * uploadData read, so it has to run before any of them. Each recorder copies selected JSON keys,
 * or values from Android system services, into one section of the shared collection. A DC_UPLOAD
 * event then picks a server URL, chooses a Countly or plain collector delegate, and builds a
 * DataCollectorHandler over both collections.
 */
package com.minonia.mct.android.ui.launcher.dc;

import com.minonia.p2p.containers.ItemCategory;

import com.minonia.p2p.containers.RestoreDetails;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.dc.DataCollectionWrapperImpl;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.android.instrumentation.DataCollectorImplementation;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.android.instrumentation.countly.CountlyImplementation;
import com.minonia.mct.sdk.location.GeoInformation;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.helpers.Utils;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ly.count.android.api.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DataCollectionEvents only to bring the DCEvents enum into scope unqualified.
 */
public class DataCollectionUtils implements DataCollectionEvents {

    private final static String logTag = DataCollectionUtils.class.getSimpleName();

    /**
     * Set by the first getInstance call; being public and non-final, other code can also read or
     * replace it.
     */
    public static DataCollectionUtils instance;

    /**
     * Static, so every new instance replaces the collection that static methods such as
     * recordError and recordPageEvent write to.
     */
    private static DataCollection dataCollection;

    /**
     * Holds the static collection as its first collection and, after recordSourceDeviceDetails,
     * the peer's collection as its second; uploadData reads the second one back.
     */
    private DataCollectionWrapperImpl wrapper;

    /**
     * Overwritten by every recordEvent call and read by every private recorder, so it reflects the
     * most recent caller's Context.
     */
    private Context context;

    /**
     * Its delegate is chosen anew on each upload, either Countly or a plain
     * DataCollectorImplementation.
     */
    protected InstrumentationManager instrumentationManager = null;

    private UncaughtExceptionHelper exceptionHelper;

    /**
     * Debug output starts enabled in the constructor and is then switched per recordEvent call
     * according to the app's debuggable flag.
     */
    private Log log = new LogImpl();

    /**
     * Builds a fresh static collection and registers that same object as the wrapper's first
     * collection, so the wrapper and the static recorders write into one shared object.
     */
    public DataCollectionUtils() {
        log.setDebugEnabled(true);
        dataCollection = new DataCollection();
        wrapper = new DataCollectionWrapperImpl();
        wrapper.setFirstCollection(dataCollection);
        instrumentationManager = new InstrumentationManager();
    }

    /**
     * Forwards only a non-empty id; a null or empty id is ignored, so clearing the session id
     * happens solely through uploadData.
     */
    public static void dispatchToHandler(String sessionID) {
        if (sessionID != null && sessionID.length() > 0)
            DataCollectorHandler.setAppSessionId(sessionID);

    }

    /**
     * Lazily creates the instance on the first call and returns the same one afterwards.
     */
    public static DataCollectionUtils getInstance() {
        if (instance == null) {
            instance = new DataCollectionUtils();
        }
        return instance;
    }

    /**
     * Dispatches on the event; only DC_CONTENT_DETAILS reads the array, the other cases read the
     * JSON object. DC_PAGE_ENTER, DC_PAGE_LEFT and DC_RESTORE_DETAILS_INVENTORY have no case here
     * and fall to the default, which does nothing.
     */
    public final void recordEvent(Context context, DCEvents event, JSONObject json, JSONArray array) {
        // Stored before the switch because the recorders read the field rather than a parameter.
        this.context = context;

        // The AND isolates a single bit: debug logging is on only when FLAG_DEBUGGABLE is set in
        // the application flags.
        log.setDebugEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        switch (event) {
            case DC_ACCOUNT_DETAILS:
                recordAccountDetails();
                break;

            case DC_DEVICE_DETAILS:
                recordDeviceDetails();
                break;

            case DC_NETWORKING_DETAIIS:
                recordNetworkingDetails(json);
                break;

            case DC_APPLICATION_DETAILS:
                recordApplicationDetails(json);
                break;

            case DC_CONTENT_DETAILS:
                recordContentDetails(array);
                break;

            case DC_FUNCTIONAL_DURATION_DETAILS:
                recordFunctionalDurationDetails(json);
                break;

            case DC_SOURCE_DEVICE_DETAILS:
                recordSourceDeviceDetails(json);
                break;

            case DC_ADDITIONAL_DETAILS:
                setAdditionalValues(json);
                break;

            case DC_USER_FEEDBACK:
                setUserFeedbackValues(json);
                break;

            case DC_UPLOAD:
                // Without a JSON object the upload goes to the production URL; otherwise
                // isUploadToQa decides the mode from UPLOAD_SERVER.
                if (json == null) {
                    uploadData(false);
                } else {
                    uploadData(isUploadToQa(json));
                }
                break;

            case DC_OTG_DETAILS:
                recordOTGDetails(json);
                break;

            default:
                break;
        }

    }

    /**
     * Records the OS and build identity, then the client mode, carrier codes, version, time zone
     * and unified flag into the NP values.
     */
    private void recordDeviceDetails() {
        if (dataCollection != null) {
            log.d(logTag, "DC Recording Device Detials");
            dataCollection.getDevice().putString("os", "android");
            dataCollection.getDevice().putString("os_version", Build.VERSION.RELEASE);
            dataCollection.getDevice().putString("manufacturer", Build.MANUFACTURER);
            dataCollection.getDevice().putString("model", Build.MODEL);

        }

        if (dataCollection != null) {
            // Checked in order, so predator wins when both booleans are true; for example,
            // predator=false and standalone=false falls through to unified.
            if (context.getResources().getBoolean(R.bool.client_mode_predator)) {
                dataCollection.getNpValues().setClientModePredator();
            } else if (context.getResources().getBoolean(R.bool.client_mode_standalone)) {
                dataCollection.getNpValues().setClientModeStandalone();
            } else {
                dataCollection.getNpValues().setClientModeUnified();
            }

            NPValues npValues = dataCollection.getNpValues();
            GeoInformation geoInformation = new GeoInformation(context);
            geoInformation.getLocation();
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator gives the MCC+MNC of the registered network and getSimOperator
            // that of the SIM, so roaming can make them differ.
            String carrierID = manager.getNetworkOperator();
            String activeCarrierID = manager.getSimOperator();
            // A fixed string, unrelated to the package versionName that getAppVersion reads.
            String version = "19.1.0.9";
            npValues.setCarrierId(carrierID);
            npValues.setActiveCarrierId(activeCarrierID);
            npValues.setInternalVersion(version);
            dataCollection.getNpValues().setTimezone(TimeZone.getDefault().getID());
            // Stored as the text "true" or "false" through String.valueOf.
            dataCollection.getNpValues().putValue("mct_unified", String.valueOf(context.getResources().getBoolean(R.bool.mct_unified)));
        }
    }

	/**
	 * Copies up to three OTG keys as strings. A null json makes json.has throw, which the catch
	 * logs, and a failing key stops the keys after it.
	 */
	private void recordOTGDetails (JSONObject json) {    	
    	try {
    	    if (json.has("status")) {
    		    dataCollection.getOtg().putString("status", json.getString("status"));
    		    // Static flag on DataCollection, set once any OTG key is present; nothing here
    		    // clears it.
    		    DataCollection.hasOtg = true;
    	    }
    	    if ( json.has("link_type")) { 
    		    dataCollection.getOtg().putString("link_type", json.getString("link_type"));
    		    DataCollection.hasOtg = true;
    	    }
    	    if ( json.has("link_speed")) {
    		    dataCollection.getOtg().putString("link_speed", json.getString("link_speed"));
    		    DataCollection.hasOtg = true;
    	    }
        } catch (Exception e) {
    	    e.printStackTrace();
    	    log.e(logTag, "Exception in recordNetworkingDetails " +  e.getMessage());
        }
    }
    
    /**
     * Static, so it works without an instance reference, but it is a no-op until a constructor has
     * created the collection.
     */
    public static void recordError(int errorCode) {
        if (dataCollection != null)
            dataCollection.getErrors().recordError(errorCode);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the stored Context and returns null if the lookup
     * throws.
     */
    private String getDeviceId() {
        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            log.d(logTag, "Cannot retrieve device Id", e);
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Writes link type, SSID, link speed and signal value into the networking section. Missing or
     * absent link_type is stored as null.
     */
    private void recordNetworkingDetails (JSONObject json) {
        if (wrapper != null) {
            try {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo() ;
                String ssid = SsidGetter.getInstance().getSsid(wifiManager, log);
                String link_type = null ;

                if ( json!= null) {
                    if (json.has("link_type"))
                        link_type = json.getString("link_type");
                }

                dataCollection.getNetworking().putString("link_type", link_type);
                // Strips the quotes Android puts around an SSID, so "\"Lab\"" becomes "Lab"; a
                // null SSID throws here after link_type is already stored, and the catch keeps it.
                dataCollection.getNetworking().putString("ssid", ssid.replace("\"", ""));
                dataCollection.getNetworking().putInt("link_speed", wifiInfo.getLinkSpeed());
                dataCollection.getNetworking().putInt("channel_width", wifiInfo.getRssi());
            } catch (Exception e) {
                e.printStackTrace();
                log.e(logTag, "Exception in recordNetworkingDetails " +  e.getMessage());
            }
        }
    }

    /**
     * Reads four telephony identifiers in sequence; only SecurityException, for example on Android
     * M and later without the phone permission, is caught, so values put before the failing call
     * remain and other exceptions reach recordEvent's caller.
     */
    private void recordAccountDetails() {
        try {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            dataCollection.getAccount().putString("imei", telephonyManager.getDeviceId());
            String msisdn = telephonyManager.getLine1Number();
            dataCollection.getAccount().putString("msisdn", msisdn);
            dataCollection.getAccount().putString("iccid", telephonyManager.getSimSerialNumber());
            dataCollection.getAccount().putString("imsi", telephonyManager.getSubscriberId());

        } catch (SecurityException ex) {
            new LogImpl().d("DataCollectionHandler.populate", "Required permissions for Android M", ex);

        }
    }

    /**
     * Stores the app version, then any of the three dates and time_line_days that the JSON
     * contains; the local Date defaults are only stored when their key is present.
     */
    private void recordApplicationDetails(JSONObject json) {
        Date transferStartDate = new Date();
        Date transferEndDate = new Date();
        Date launchDate = new Date();
        if (wrapper != null) {
            try {

                log.d(logTag, "Data Collection Application version is %s", getAppVersion());

                dataCollection.getApplication().putString("version", this.getAppVersion());
                if (json != null) {
                    if (json.has("transfer_start")) {
                        // parseDate yields null for an empty string and the current time for an
                        // unparseable one, so either can be stored as the transfer start.
                        transferStartDate = parseDate(json.getString("transfer_start"));
                        dataCollection.getApplication().setTransferStart(transferStartDate);
                    }
                    if (json.has("transfer_end")) {
                        transferEndDate = parseDate(json.getString("transfer_end"));
                        dataCollection.getApplication().setTransferEnd(transferEndDate);
                    }
                    if (json.has("launch_date")) {
                        launchDate = parseDate(json.getString("launch_date"));
                        dataCollection.getApplication().setLaunchDate(launchDate);
                    }
                    if (json.has("time_line_days")) {
                        int daysLeft = json.getInt("time_line_days");
                        dataCollection.getApplication().putInt("time_line_days", daysLeft);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.e(logTag, "Exception in recordApplicationDetails " +  e.getMessage());
            }
            // Outside the try, so the exit time is stamped even when parsing the JSON failed
            // partway.
            dataCollection.getApplication().setAppExitTime(new Date());
        }
    }

    /**
     * Identity fields fall back to local values when absent; timing, payload and status fields are
     * stored only when present. Any failure stops the remaining keys: "content_selection":"abc"
     * makes getInt throw, so the later times, payloads and transfer_status are not stored.
     */
    private void recordFunctionalDurationDetails(JSONObject json) {
        if (dataCollection != null) {
            try {
                int time;
                long bytes;
                String value;

                // When the peer sent no device_id, the local ANDROID_ID is used, which can be
                // null.
                if(json.has("device_id"))
                    dataCollection.getFunctionalDuration().putString("device_id", json.getString("device_id"));
                else
                    dataCollection.getFunctionalDuration().putString("device_id", getDeviceId());

                if(json.has("device_model"))
                    dataCollection.getFunctionalDuration().putString("device_model", json.getString("device_model"));
                else
                    dataCollection.getFunctionalDuration().putString("device_model", Build.MODEL);

                if (json.has("device_os"))
                    dataCollection.getFunctionalDuration().putString("device_os", json.getString("device_os"));
                else
                    dataCollection.getFunctionalDuration().putString("device_os", "android");

                if (json.has("content_scanning_time")) {
                    time = json.getInt("content_scanning_time");
                    dataCollection.getFunctionalDuration().putInt("content_scanning_time", time);
                }

                if (json.has("device_pairing_time")) {
                    time = json.getInt("device_pairing_time");
                    dataCollection.getFunctionalDuration().putInt("device_pairing_time", time);
                }

                if (json.has("content_selection")) {
                    time = json.getInt("content_selection");
                    dataCollection.getFunctionalDuration().putInt("content_selection", time);
                }

                if (json.has("content_selection_time")) {
                    time = json.getInt("content_selection_time");
                    dataCollection.getFunctionalDuration().putInt("content_selection_time", time);
                }

                if (json.has("initial_transfer_estimate")) {
                    time = json.getInt("initial_transfer_estimate");
                    dataCollection.getFunctionalDuration().putInt("initial_transfer_estimate", time);
                }

                if (json.has("total_transfer_time")) {
                    time = json.getInt("total_transfer_time");
                    dataCollection.getFunctionalDuration().putInt("total_transfer_time", time);
                }

                if (json.has("post_processing_time")) {
                    time = json.getInt("post_processing_time");
                    dataCollection.getFunctionalDuration().putInt("post_processing_time", time);
                }

                if (json.has("total_payload")) {
                    // Read as long because byte counts can exceed the int range: 3 GiB is
                    // 3,221,225,472, above Integer.MAX_VALUE of 2,147,483,647.
                    bytes = json.getLong("total_payload");
                    dataCollection.getFunctionalDuration().putLong("total_payload", bytes);
                }

                if (json.has("selected_payload")) {
                    bytes = json.getLong("selected_payload");
                    dataCollection.getFunctionalDuration().putLong("selected_payload", bytes);
                }

                if (json.has("transferred_payload")) {
                    bytes = json.getLong("transferred_payload");
                    dataCollection.getFunctionalDuration().putLong("transferred_payload", bytes);
                }

                if (json.has("transfer_status")) {
                    value = json.getString("transfer_status");
                    dataCollection.getFunctionalDuration().putString("transfer_status", value);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                log.e(logTag, "Exception in recordFunctionalDurationDetails " +  ex.getMessage());
            }
        }
    }

    /**
     * Appends one parsed Content per array element to the list returned by getContents(), without
     * clearing it first.
     */
    private void recordContentDetails(JSONArray json) {
        if (wrapper != null) {
            try {
                //Get the list of Contents into which we will enter our JSONObject Content
                List<Content> collection = dataCollection.getContents().getContents();

                // A null array adds nothing; an element that is not a JSONObject makes
                // getJSONObject throw, ending the loop with earlier elements already added.
                if (json != null) {
                    //We have a JSONArray of JSONObjects
                    for (int i = 0; i < json.length(); i++)
                        collection.add(parseContent(json.getJSONObject(i)));
                }

            } catch (Exception e) {
                e.printStackTrace();
                log.e(logTag, "Exception in recordMCTContentDetails " +  e.getMessage());
            }
        }
    }

    /**
     * Builds a collection from the peer's JSON and stores it as the wrapper's second collection,
     * which uploadData hands to DataCollectorHandler; if construction throws, the previous second
     * collection stays.
     */
    private void recordSourceDeviceDetails(JSONObject json){
        try {
            wrapper.setSecondCollection(new DataCollection(json));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies up to nine known keys into a new Content and always returns it, even for null input
     * or a failure partway; for example, a non-numeric available_bytes leaves name and
     * available_items set and the rest missing.
     */
    private Content parseContent(JSONObject json) {

        Content content = new Content();
        if (json != null) {
            try {
                if (json.has("name")) {
                    content.putString("name", json.getString("name"));
                }

                if (json.has("available_items")) {
                    content.putInt("available_items", json.getInt("available_items"));
                }

                if (json.has("available_bytes")) {
                    content.putLong("available_bytes", json.getLong("available_bytes"));
                }

                if (json.has("transferred_bytes")) {
                    content.putLong("transferred_bytes", json.getLong("transferred_bytes"));
                }

                if (json.has("transferred_items")) {
                    content.putInt("transferred_items", json.getInt("transferred_items"));
                }

                if (json.has("failed_items")) {
                    content.putInt("failed_items", json.getInt("failed_items"));
                }

                if (json.has("failed_bytes")) {
                    content.putLong("failed_bytes", json.getLong("failed_bytes"));
                }

                if (json.has("selected_bytes")) {
                    content.putLong("selected_bytes", json.getLong("selected_bytes"));
                }

                if (json.has("selected_items")) {
                    content.putInt("selected_items", json.getInt("selected_items"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                log.e(logTag, "Exception in getContent " +  e.getMessage());
            }
        }
        return content;
    }

    /** R2G builds: the restore inventory, category by category, recorded as content details. */
    public final void recordMCT2gContentStats(RestoreDetails details, DCEvents event) {
        // Nothing is recorded when the details or their category list are null.
        if (details == null || details.getCategories() == null) {
            return;
        }
        // Uses the same key names parseContent reads, so recordContentDetails turns each category
        // back into a Content entry.
        JSONArray array = new JSONArray();
        try {
            for (ItemCategory category : details.getCategories()) {
                JSONObject content = new JSONObject();
                content.put("name", category.getName());
                content.put("available_items", category.getTotalFiles());
                content.put("available_bytes", category.getTotalBytes());
                array.put(content);
            }
        } catch (JSONException e) {
            log.e(logTag, "Exception in recordMCT2gContentStats " + e.getMessage());
        }
        // Uses the Context stored by the last recordEvent call, so recordEvent must have run once
        // before this.
        recordEvent(context, DCEvents.DC_CONTENT_DETAILS, null, array);
    }

    /**
     * Static; only DC_PAGE_ENTER and DC_PAGE_LEFT act, and a null page name or a missing
     * collection makes the call do nothing.
     */
    public static void recordPageEvent(DCEvents pageEvent, String pageName) {
        if (dataCollection != null && pageName != null) {
            if (pageEvent == DCEvents.DC_PAGE_ENTER) {
                dataCollection.getPages().recordPageLanding(pageName);
            } else if (pageEvent == DCEvents.DC_PAGE_LEFT) {
                dataCollection.getPages().recordPageLeaving(pageName);
            }
        }
    }

    /**
     * An empty string returns null; a string Utils.parseDate cannot parse returns the current
     * time. A null string throws on isEmpty inside the try and so also returns the current time.
     */
    private static Date parseDate(String date) {
        Date result = null;

        try {
            if (!date.isEmpty()) {
                result = Utils.parseDate(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new Date(); //Fall back to the current time if the date cannot be parsed
        }
        return result;
    }

    /**
     * Returns this package's versionName, or null when the package lookup fails.
     */
    private String getAppVersion() {
        String version = null;

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.d(logTag, "Cannot retrieve version", e);
        }

        return version;
    }

    /**
     * Stores one key/value pair in the NP values. A missing "key" or "value" keeps its initialised
     * default; the log after the try runs even when reading failed, showing whatever was read.
     */
    private void setAdditionalValues(JSONObject json) {
        String key = "";
        String value = "";
        if (dataCollection != null) {
            try {
                if (json != null) {
                    if (json.has("key")) {
                        key = json.getString("key");
                    }

                    if (json.has("value")) {
                        value = json.getString("value");
                    }
                    dataCollection.getNpValues().putValue(key, value);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            log.d(logTag, "setAdditionalValues key=%s, value=%s", key, value);
        }
    }

    /**
     * Copies the feedback fields present in the JSON; a failing field stops the ones after it, and
     * a null object records nothing.
     */
    private void setUserFeedbackValues(JSONObject json) {

        if (dataCollection != null) {
            if (json != null) {
                try {
                    if (json.has("version")) {
                        dataCollection.getFeedback().setVersion(json.getString("version"));
                    }

                    if (json.has("xml_version")) {
                        dataCollection.getFeedback().setXmlVersion(json.getString("xml_version"));
                    }

                    if (json.has("answers")) {
                        dataCollection.getFeedback().setAnswers(json.getString("answers"));
                    }

                    if (json.has("comments")) {
                        dataCollection.getFeedback().setComments(json.getString("comments"));
                    }
                    if (json.has("category")) {
                        dataCollection.getFeedback().setCategory(json.getString("category"));
                    }
                    if (json.has("survey_app_exit_time")) {
                        dataCollection.getFeedback().putInt("survey_app_exit_time", json.getInt("survey_app_exit_time"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.e(logTag, "Exception in recordApplicationDetails " +  e.getMessage());
                }
            }
        }

    }

    /**
     * Clears the session id first. A bpxMode of true ends with the BPX server URL, which replaces
     * the QA download URL assigned earlier.
     */
    private void uploadData(boolean bpxMode) {
        log.d(logTag.toString(), "uploading data Collection");

        // Clears the session id before the handler is built.
        DataCollectorHandler.setAppSessionId(null);
        String serverUrl;

        // qaUploadUrl is always passed to the handler; qaDownloadUrl only serves as the
        // provisional server URL in BPX mode.
        String qaUploadUrl = context.getString(R.string.dc_qa_upload_url);
        String qaDownloadUrl = context.getString(R.string.dc_qa_download_url);

        if (!bpxMode)
            serverUrl = context.getString(R.string.dc_prod_upload_url);
        else
            serverUrl = qaDownloadUrl;
        String uploadUrl = context.getString(R.string.dc_upload_url);
        String feedbackUrl = context.getString(R.string.dc_feedback_url);

        // Stamps the exit time at upload, overwriting any value recordApplicationDetails set
        // earlier.
        dataCollection.getApplication().setAppExitTime(new Date());

        String countlyAppKey = context.getResources().getString(R.string.countly_app_key);
        if (bpxMode) {
            serverUrl = context.getString(R.string.dc_bpx_server_url);
        }
        // A non-empty Countly key selects the Countly delegate and initialises it; otherwise a
        // DataCollectorImplementation posts to serverUrl.
        if (!TextUtils.isEmpty(countlyAppKey)) {

            CountlyImplementation countly = new CountlyImplementation();
            instrumentationManager.setDelegate(countly);
            // A missing or unreadable boolean resource is tolerated, leaving Countly's
            // session-update setting as it was.
            try {
                Countly.sharedInstance().setDisableUpdateSessionRequests(context.getResources().getBoolean(R.bool.countly_disable_update_session_requests));
            } catch (Exception e) {
                log.d(logTag, "no boolean value for countly disable update session requests");
            }
            instrumentationManager.init(new CountlyConfiguration(context, countlyAppKey), log);
        } else {
            instrumentationManager.setDelegate(new DataCollectorImplementation(serverUrl));
        }

        // The handler gets the static collection, the peer collection from the wrapper, the chosen
        // server URL and the configured instrumentation manager.
        DataCollectorHandler datCollectorHandler = new DataCollectorHandler(log,
                "", qaUploadUrl, dataCollection, wrapper.getSecondCollection(),
                context, serverUrl, feedbackUrl, uploadUrl, instrumentationManager, exceptionHelper);
        datCollectorHandler.prepareCrashUpload();
    }

    /**
     * UPLOAD_SERVER 2 gives true; 1, any other number such as 3, an absent key or a non-integer
     * value all give false.
     */
    private boolean isUploadToQa(JSONObject json) {
        boolean uploadToQa = false;
        try {
            if (json.has("UPLOAD_SERVER")) {

                int value = json.getInt("UPLOAD_SERVER");

                if (value == 1) {
                    uploadToQa = false;
                } else if (value == 2) {
                    uploadToQa = true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            log.e(logTag, "Exception in isuploadToQa " +  e.getMessage());
        }
        return uploadToQa;
    }

}
