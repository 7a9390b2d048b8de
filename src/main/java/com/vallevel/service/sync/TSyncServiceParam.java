package com.vallevel.service.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vallevel.service.ServiceParserConfig;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.sync.client.provider.SyncProvider$TVoxSyncHistory;
import com.vallevel.tools.SharedPreferencesManager;

/**
 * TSyncServiceParam
 * 
 *         This class contains the sync main parameters. Most of these
 *         parameters are overridden by parameters from the SYNCML service
 */
public class TSyncServiceParam {
   
    /** default connection timeout **/
    protected static int defaultConnectionTimeout = 1 * 60 * 1000;
    
    /** default Wifi connection timeout **/
    protected static int defaultWifiConnectionTimeout = 3 * 60 * 1000;
    
    /** default max daily sync allowed **/
    protected static long defaultMaxDailySync = 50;
    
    /** default journal size **/
    protected static int defaultJournalSize = 5;
    
    /**
     * Used to turn SyncRetryMinInterval, which the configuration gives in minutes, into
     * milliseconds.
     */
    protected static long millisPerMinute = 60000L;
    /**
     * URL of the sync server
     */
    protected String syncServerUrl = "";

    /**
     * is the auth msisdn adter the user auth
     */
    protected boolean authMsisdn = false;
    /**
     * is the sync allowed while roaming ?
     */
    protected boolean syncWhileRoaming = true;
    
    /**
     * is the sync allowed over wifi ?
     */
    protected boolean syncOverWifi = false;
    /**
     * set to true to enable md5 auth
     */
    public boolean enableAuthMD5 = false;

    /**
     * max size of transfered photos allowed (auto-mode)
     */
    protected long photoMaxSize = 0;

    /**
     * max size of transfered videos allowed (auto-mode)
     */
    protected long videoMaxSize = 0;

    /**
     * max size of transfered audios allowed (auto-mode)
     */
    protected long audioMaxSize = 0;

    /**
     * max size of transfered files allowed (auto-mode)
     */
    protected long fileMaxSize = 0;

    /** Boolean used to know if the proxy management is enable or not */
    protected boolean proxyManagementEnabled = true;

    /** maximum size of a single message in bytes */
    protected int maxMsgSize = 10000;
    
    /** maximum size of a single message in bytes for wifi connection*/
    protected int maxMsgSizeWifi = 10000;
    
    /** maximum size of a single message in bytes for wifi connection in case of a multimedia sync*/
    protected int maxMsgSizeMultiMediaWifi = 100000;

    /** delay of a retry in a multi-stage operation */
    protected int retryDelay = 500;
    
    /**
     * Overwritten by SyncConnectionRetries when that parameter is present and not empty.
     */
    protected int syncConnectionRetries = 1;

    /** set if request compression command should be enable or not **/
    protected boolean httpCompress = false;

    /** default language used : 2 digits coded. Ex : "fr". */
    public String productLanguage = "en";

    /** state the use of Siteminder. */
    public boolean siteMinderAuthEnabled = false;

    /** state the number of auth retries during auth. */
    protected int maxAuthAttempts = 6;

    /** The connection timeout. */
    public int connectionTimeout = defaultConnectionTimeout;

    /** The connection timeout for wifi connection. */
    protected int connectionTimeoutWifi = defaultWifiConnectionTimeout;
    
    /** Class name used to initialize the transport parameter in engine */
    protected String transportParamsClassName = null;
    
    /** state the use of refreshSyncDate if Sync is empty */
    protected boolean refreshSyncDateEnable = false;

    /** last operation list size */
    protected int lastOperationsListSize = 0;

    /** don't delete phone contacts synchronized with the server (default) */
    protected boolean deleteOnExport = false;

    /** force slow sync */
    protected boolean forceSlowSyncRequired = false;

    /**
     * minimum delay in minutes between 2 sync
     */
    protected long syncRetryMinInterval = 0;

    /**
     * number of maximum daily sync
     */
    protected long maxNbDailySync = defaultMaxDailySync;

    /** default maximal size of the journal */
    protected int journalSize = defaultJournalSize;

    /** turn on the slim sync XML command 
     * should be enabled only if the server support this option */
    protected boolean light;

    /**
     * the WhiteMark on sync
     */
    public boolean whiteMark = false;

    /**
     * jSession in cookie has no validity date
     */
    public boolean jSessionIdValidityNull = false;

    /**
     * Definition of authentication header key between device and cloud.
     */
    protected String authenticationHeaderKey;

    /**
     * the location of the media store files
     */
    protected String mediaStoreDirectory;

    /**
     * whether the sync uses the native sync account type
     */
    protected boolean syncAccountTypeNative = false;

    /**
     * min delay in millisecond between 2 sync
     */
    protected long syncMinDelayInterval = 0;

    /** define auto synchronisation strategy
     * 0: user defined synchronisation
     * 1: auto synchornisation 
     * 2: user defined synchronisation but sync on all other entities when contacts are added
     * empty : use applicative configuration
     * entities : "contact", "media", "edm" 
     */
    protected int transferMode = -1;
    /*
     * Same as before but used between auto sync threshold
     **/
    protected int transferModeAuto = -1;
    
    /**
     * Left false unless StopSyncLowBattery is set in the service parameters.
     */
    protected boolean stopSyncLowBattery;

    protected boolean simSwap;


    /**
     * Needed by applyParameters to query the sync history when DeleteOnExport is requested.
     */
    private Context context;
    /**
     * Holds the stored prefdeleteOnExport value, which applyParameters reads and then writes back.
     */
    private SharedPreferencesManager preferences = null;

    /**
     * Constructor
     * @param preferences sharedPreferencesManager for the service
     * @param context the context
     */
    public TSyncServiceParam(Context context, SharedPreferencesManager preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /** boolean indicating if cleanService is done  automatically during SIM swap*/
    protected boolean cleanServiceAfterSimSwap;

    /** boolean indicating if WifiAuthByToken is done  automatically during the data mode sync */
    protected boolean wifiAuthByToken;

    /** boolean indicating if cookies are managed with the sync client*/
    protected boolean cookiesEnabled;
    /** Last option of the sync launcher (BSyncLauncher "isNewClient"); no setting sets it. */
    protected boolean launcherOption;  

    /**
     * apply the parameters from the configuration
     * 
     * @param serviceParams service parameters
     */
    protected final void applyParameters(ServiceParserConfig.TServiceParameters serviceParams) {
        // Most keys below change a field only when the value is non-empty, so an absent or empty
        // key keeps the default. A non-numeric value for an integer or long key throws
        // NumberFormatException and stops the rest of the method.
        String stringValue = serviceParams.get("SyncAccountTypeNative");
        if (!TextUtils.isEmpty(stringValue)) {
            syncAccountTypeNative = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("WhiteMark");
        if (!TextUtils.isEmpty(stringValue)) {
            whiteMark = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("JSessionIdValidityNull");
        if (!TextUtils.isEmpty(stringValue)) {
            jSessionIdValidityNull = Boolean.parseBoolean(stringValue);
        }

        // An empty directory is stored as null, so callers only need to test for null.
        mediaStoreDirectory = serviceParams.get("MediaStoreDirectory");
        if (mediaStoreDirectory != null && mediaStoreDirectory.length() == 0) {
            mediaStoreDirectory = null;
        }

        // Unlike most keys, an empty string here replaces the language, because only null is
        // rejected.
        stringValue = serviceParams.get("ProductLanguage");
        if (stringValue != null) {
            productLanguage = stringValue;
        }
        // On by default once parameters are applied; only a non-empty Light value further down can
        // turn it off.
        light = true;
        // Always overwritten: a missing key parses as false.
        siteMinderAuthEnabled = Boolean.parseBoolean(serviceParams.get("SiteMinderAuthEnabled"));
        // Falls back to 6 when the key is absent.
        maxAuthAttempts = serviceParams.getInt("MaxAuthAttempts", 6);

        // Assigned with no check, so a missing key leaves the URL null instead of the empty string
        // it started with.
        syncServerUrl = serviceParams.get("SyncServerUrl");
        
        transportParamsClassName = serviceParams.get("TransportParamsClassName");

        stringValue = serviceParams.get("StopSyncLowBattery");
        if (!TextUtils.isEmpty(stringValue)) {
            stopSyncLowBattery =  Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("SimSwap");
        if (!TextUtils.isEmpty(stringValue)) {
            simSwap =  Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("RefreshSyncDateEnable");
        if (!TextUtils.isEmpty(stringValue)) {
            refreshSyncDateEnable = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("ProxyManagementEnabled");
        if (!TextUtils.isEmpty(stringValue)) {
            proxyManagementEnabled = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("Light");
        if (!TextUtils.isEmpty(stringValue)) {
            light = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("SyncRetryMinInterval");
        if (!TextUtils.isEmpty(stringValue)) {
            // Configured in minutes and kept in milliseconds, e.g. "5" gives 5 * 60000 = 300000
            // ms.
            syncRetryMinInterval = Long.parseLong(stringValue) * millisPerMinute;
        }

        stringValue = serviceParams.get("SyncMinDelayInterval");
        if (!TextUtils.isEmpty(stringValue)) {
            // Configured in seconds and kept in milliseconds, e.g. "30" gives 30000 ms.
            syncMinDelayInterval = Long.parseLong(stringValue) * DateUtils.SECOND_IN_MILLIS;
        }

        stringValue = serviceParams.get("MaxNbDailySync");
        if (!TextUtils.isEmpty(stringValue)) {
            maxNbDailySync = Long.parseLong(stringValue);
        }

        stringValue = serviceParams.get("SyncConnectionTimeout");
        if (!TextUtils.isEmpty(stringValue)) {
            // Taken as given, with no unit conversion, and replaces the one-minute default.
            connectionTimeout = Integer.parseInt(stringValue);
        }
        
        stringValue = serviceParams.get("SyncConnectionTimeoutWifi");
        if (!TextUtils.isEmpty(stringValue)) {
            connectionTimeoutWifi = Integer.parseInt(stringValue);
        }
        stringValue = serviceParams.get("EnableAuthMD5");
        if (!TextUtils.isEmpty(stringValue)) {
            enableAuthMD5 = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("MaxMsgSize");
        if (!TextUtils.isEmpty(stringValue)) {
            maxMsgSize = Integer.parseInt(stringValue);
        }
        
        stringValue = serviceParams.get("MaxMsgSizeWifi");
        if (!TextUtils.isEmpty(stringValue)) {
            maxMsgSizeWifi = Integer.parseInt(stringValue);
        }
        
        stringValue = serviceParams.get("MaxMsgSizeMultiMediaWifi");
        if (!TextUtils.isEmpty(stringValue)) {
            maxMsgSizeMultiMediaWifi = Integer.parseInt(stringValue);
        }
      
        stringValue = serviceParams.get("SyncConnectionRetries");
        if (!TextUtils.isEmpty(stringValue)) {
            syncConnectionRetries = Integer.parseInt(stringValue);
        }

        stringValue = serviceParams.get("RetryDelay");
        if (!TextUtils.isEmpty(stringValue)) {
            retryDelay = Integer.parseInt(stringValue);
        }

        stringValue = serviceParams.get("TransferMode");
        if (!TextUtils.isEmpty(stringValue)) {
            transferMode = Integer.parseInt(stringValue);
        }

        stringValue = serviceParams.get("TransferModeAuto");
        if (!TextUtils.isEmpty(stringValue)) {
            transferModeAuto = Integer.parseInt(stringValue);
        }

        stringValue = serviceParams.get("CleanServiceAfterSimSwap");
        if (!TextUtils.isEmpty(stringValue)) {
            cleanServiceAfterSimSwap = Boolean.parseBoolean(stringValue);
        }
        
        stringValue = serviceParams.get("WifiAuthByToken");
        if (!TextUtils.isEmpty(stringValue)) {
            wifiAuthByToken = Boolean.parseBoolean(stringValue);
        }
        
        stringValue = serviceParams.get("CookiesEnabled");
        if (!TextUtils.isEmpty(stringValue)) {
            cookiesEnabled = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("HttpCompress");
        if (!TextUtils.isEmpty(stringValue)) {
            httpCompress = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("SyncWhileRoaming");
        if (!TextUtils.isEmpty(stringValue)) {
            syncWhileRoaming = Boolean.parseBoolean(stringValue);
        }
        
        stringValue = serviceParams.get("SyncOverWifi");
        if(!TextUtils.isEmpty(stringValue)){
            this.syncOverWifi = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("AuthMsisdn");
        if (!TextUtils.isEmpty(stringValue)) {
            authMsisdn = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("PhotoMaxSize");
        if (!TextUtils.isEmpty(stringValue)) {
            photoMaxSize = Long.parseLong(stringValue);
        }

        stringValue = serviceParams.get("VideoMaxSize");
        if (!TextUtils.isEmpty(stringValue)) {
            videoMaxSize = Long.parseLong(stringValue);
        }

        stringValue = serviceParams.get("AudioMaxSize");
        if (!TextUtils.isEmpty(stringValue)) {
            audioMaxSize = Long.parseLong(stringValue);
        }

        stringValue = serviceParams.get("FileMaxSize");
        if (!TextUtils.isEmpty(stringValue)) {
            fileMaxSize = Long.parseLong(stringValue);
        }

        stringValue = serviceParams.get("ForceSlowSyncRequired");
        if (!TextUtils.isEmpty(stringValue)) {
            forceSlowSyncRequired = Boolean.parseBoolean(stringValue);
        }

        stringValue = serviceParams.get("DeleteOnExport");
        // Only a true value triggers this block. False or missing leaves deleteOnExport and the
        // stored preference untouched.
        if (!TextUtils.isEmpty(stringValue) && Boolean.parseBoolean(stringValue)) {
            // Override with application configuration
            deleteOnExport = preferences.getBoolean("prefdeleteOnExport", true);
            if (deleteOnExport) {
                // No delete on export if first sync has
                // not been done
                boolean ok = false;
                // Newest history first, so the scan stops at the most recent record that has a
                // database history with totalCount 2.
                Cursor cursor = context.getContentResolver().query(Sync.History.contentUri,
                        new String[] {
                            "_id"
                        }, null, null, "date DESC");
                if (cursor != null) {
                    // The labelled break ends both loops at the first match. Only that record's
                    // status decides the result, and older records are never checked.
                    lop: while (cursor.moveToNext()) {
                        SyncProvider$TVoxSyncHistory record = SyncProvider.loadHistory(context, cursor.getLong(0));
                        for (TDataBaseParameters param : record.databaseHistories) {
                            if (param.totalCount == 2) {
                                // Only status 0 or 8225 on that record allows delete on export.
                                if (record.status == 0
                                        || record.status == 8225) {
                                    ok = true;
                                }
                                break lop;
                            }
                        }
                    }
                    cursor.close();
                }
                // If no history or no matching record exists, delete on export is turned off.
                deleteOnExport = ok;
            }
            // The computed value is saved, so the next call starts from it.
            preferences.putBoolean("prefdeleteOnExport", deleteOnExport);
            preferences.commit();
        }

        stringValue = serviceParams.get("LastOperationsListSize");
        if (!TextUtils.isEmpty(stringValue)) {
            lastOperationsListSize = Integer.parseInt(stringValue);
        }

        if (!TextUtils.isEmpty(serviceParams.get("JournalSize"))) {
            journalSize = Integer.parseInt(serviceParams.get("JournalSize"));
        }

        // Assigned with no check, so a missing key gives null.
        authenticationHeaderKey = serviceParams.get("AuthenticationHeaderKey");
    }
}
