/*
 * Holds the sync client's settings (limits, server paths, branding, carrier list and an active
 * flag), filled from a Config object. Construction reads the stored carrier key from
 * SharedPreferences, seeds a few defaults and creates an SncConfig carrying the current version.
 * loadConfig is the full load: it copies the settings, extracts a width code from a looked-up
 * name, reads the carriers and replaces non-positive limits with 50. applyConfig copies a smaller
 * set and does none of those three things. Carrier selection searches the list set by loadConfig
 * or setCarrierDetails, so it finds nothing until one of them has run.
 */
package com.minonia.configs.snc;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.minonia.configs.Config;
import com.minonia.configs.carrier.CarrierDetails;
import com.minonia.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SncConfiguration {
    /**
     * Preferences key that holds the selected carrier key; readStoredKey falls back to the
     * constructor's snc_key when the key is absent.
     */
    private static final String OPCO_KEY = "opcokey";

    private long maxFileSize;
    private String primaryUrl;
    private String serverUrl;
    private String downloadUrl;
    private String shareUrl;
    private String thumbnailUrl;
    private String previewUrl;
    private String backupUrl;
    private String restoreUrl;
    private String syncUrl;
    private int syncFailed;
    private int syncComplete;
    private long maxSizeBytes;
    private int syncCount;
    private int syncLimit;
    private int syncRetries;
    private int syncResult;
    private int pageSize;
    private String appName;
    private String appVersion;
    private String appBuild;
    private float scaleFactor;
    /**
     * Fallback that loadConfig substitutes for non-positive limits. In this class it is only ever
     * 50, and applyConfig sets it to 50 again.
     */
    private int retryCount = 50;
    private String authToken;
    private String refreshToken;
    private String sessionId;
    private Config config;
    private String clientId;
    private String accessToken;
    private String clientPassword;
    private String accountId;
    private String id;
    private String userId;
    private String tokenType;
    private String region;
    private String locale;
    private String tenant;
    private String clientSecret;
    private String deviceName;
    private int maxItems;
    private int maxDepth;
    private int maxFolders;
    private int maxSize;
    private int maxFiles;
    /**
     * Version handed to the SncConfig built in the constructor; setSncConfig overwrites it from a
     * non-null replacement.
     */
    private String version = "0";
    /**
     * Index into carrierDetails of the selected carrier, or -1 when no carrier is selected.
     */
    private int selectedCarrierIndex = -1;
    private List<CarrierDetails> carrierDetails = null;
    /**
     * Defaults of 20 × 1024 × 1024 bytes, kept until loadConfig reads chunk sizes from the config.
     */
    private int uploadChunkBytes = 20971520;
    private int downloadChunkBytes = 20971520;
    /**
     * 1024 KB and 512 KB expressed in bytes; loadConfig replaces both with config values given in
     * KB and multiplied by 1024.
     */
    private int memoryCacheBytes = 1048576;
    private int diskCacheBytes = 524288;
    private int retryAttempts = 3;
    private int bufferBytes = 358400;
    private int minRetryDelay = 40;
    private int queueCapacity = 100;
    private int threadCount = 100;
    private int batchLimit = 100;
    private int cacheSize = 20;
    private int pollInterval = 20;
    private int maxConnections = 20;
    private int percentThreshold = 100;
    private int warnPercent = 90;
    private int quotaPercent = 90;
    /**
     * Read and written only through the synchronized isActive and setActive, so a change made on
     * one thread is visible to the others.
     */
    private boolean active = false;
    protected final Log log;
    protected final SharedPreferences preferences;
    private long syncTimeout;
    private long sizeLimitBytes;
    private String widthCode;
    private final String defaultKey;
    private SncConfig sncConfig;
    /**
     * Carrier key read from preferences once, in the constructor; selectCarrier never updates it.
     */
    private String storedKey;

    public SncConfiguration (Log log,
                             SharedPreferences preferences,
                             long maxWidthJpegSize,
                             long maxWidthPdfSize,
                             String widthCode,
                             String snc_key) {
        this.log = log;
        this.preferences = preferences;
        // These 168 and 20480 stay in force until applyConfig or loadConfig overwrites
        // syncTimeout; only loadConfig overwrites sizeLimitBytes.
        syncTimeout = 168L;
        sizeLimitBytes = 20480L;
        this.widthCode = widthCode;
        this.defaultKey = snc_key;
        // The SncConfig receives the field default version "0", since nothing has changed version
        // yet.
        sncConfig = new SncConfig(this.log);
        sncConfig.setVersion(version);
        // Must follow the assignments of preferences and defaultKey above, because readStoredKey
        // uses both.
        storedKey = readStoredKey();
    }

    /**
     * Reads from config, which stays null until applyConfig or loadConfig has run.
     */
    public final List<String> getExcludedModels() {
        return this.config.getExcludedModels();
    }

    public final SncConfig getSncConfig() {
        return sncConfig;
    }

    /** The client configuration applied last, or null before any. */
    public final Config getConfig() {
        return config;
    }

    public final int getCarrierIndex() {
        return selectedCarrierIndex;
    }

    public final synchronized boolean isActive() {
        return active;
    }

    /**
     * Replaces the current Config. It clears the credential fields, restores the branding defaults
     * and the fallback of 50, then copies the limits, paths, timeout and proxy values. Unlike
     * loadConfig, it leaves the carriers, chunk and cache byte sizes, width code and most sync
     * counters unchanged, and it keeps non-positive limits as they are.
     */
    public final void applyConfig(Config data) {
        clientId = null;
        accessToken = null;
        clientSecret = null;
        clientPassword = null;
        accountId = null;
        id = null;
        userId = null;
        tokenType = null;
        region = null;
        locale = null;
        tenant = null;

        // Assign default branding data
        appName = "SyncDrive";
        appVersion = null;
        appBuild = null;

        // Fallback value for non-positive limits
        retryCount = 50;

        // Must be set before the reads below, which all go through this.config; a null argument
        // throws on the first read.
        this.config = data;
        deviceName = this.config.getDeviceName();
        maxFolders = this.config.getMaxFolders();
        maxDepth = this.config.getMaxDepth();
        maxSize = this.config.getMaxSize();
        maxItems = this.config.getMaxItems();
        maxFiles = this.config.getMaxFiles();
        maxFileSize = this.config.getMaxFileSize();
        minRetryDelay = this.config.getMinRetryDelay();
        queueCapacity = this.config.getQueueCapacity();
        threadCount = this.config.getThreadCount();
        batchLimit = this.config.getBatchLimit();
        cacheSize = this.config.getCacheSize();
        pollInterval = this.config.getPollInterval();
        maxConnections = this.config.getMaxConnections();
        warnPercent = this.config.getWarnPercent();
        quotaPercent = this.config.getQuotaPercent();
        maxSizeBytes = this.config.getMaxSizeBytes();
        syncFailed = this.config.getSyncFailed();
        scaleFactor = this.config.getScaleFactor();
        primaryUrl = this.config.getPrimaryUrl();
        serverUrl = this.config.getConfigPath();
        downloadUrl = this.config.getWorkingPath();
        shareUrl = this.config.getBackupPath();
        thumbnailUrl = this.config.getProfilePath();
        previewUrl = this.config.getErrorPath();
        backupUrl = this.config.getDownloadPath();
        restoreUrl = this.config.getUploadPath();
        syncUrl = this.config.getTempPath();
        syncTimeout = this.config.getCacheExpiryHours();
        authToken = this.config.getProxyHost();
        refreshToken = this.config.getProxyPort();
        sessionId = this.config.getProxyUser();
    }

    private String lookup(String key) {
        // Needs config to be set; loadConfig calls this only after assigning it.
        return config.findRecipeName(key);
    }

    public final String getAuthToken() {
        return authToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getBackendId() {
        // Yields an empty string instead of failing when no configuration has been applied.
        String backendId = config != null ? config.getBackendId() : "";
        return backendId;
    }

    /**
     * Returns the stored list reference, which is null until it has been set.
     */
    public final List<CarrierDetails> getCarrierDetails() {
        return carrierDetails;
    }

    /**
     * Stores the given list reference. selectCarrier searches this list, and a later loadConfig
     * replaces it with the config's carriers.
     */
    public final void setCarrierDetails(List<CarrierDetails> list) {
        this.carrierDetails = list;
    }

    public final String getStoredKey() {
        return storedKey;
    }

    public final void setSncConfig(SncConfig buildConfiguration) {
        sncConfig = buildConfiguration;
        // A null argument clears sncConfig but keeps the previous version.
        if (sncConfig != null) version = sncConfig.getVersion();
    }

    /**
     * Selects the carrier whose key matches the given one, falling back to the stored key.
     */
    public final void selectCarrier(String opcoKey) {
        // Apply default fallback if no key is provided
        String resolvedKey = (opcoKey == null) ? readStoredKey() : opcoKey;

        // A resolved key that is null or equals the default key means no carrier, so the index
        // becomes -1. Otherwise the first carrier whose key equals it is chosen; for example, keys
        // [a, b, c] with "b" gives index 1. With no match, or no list, the index stays -1.
        if (!defaultKey.equals(resolvedKey) && resolvedKey != null) {
            // Cleared before the search so that a failed search does not leave an earlier
            // selection in place.
            selectedCarrierIndex = -1; // Reset selection
            List<CarrierDetails> carriers = carrierDetails;
            if (carriers != null) {
                int index = 0;

                // Search for key match in carrier list
                for (CarrierDetails carrier : carriers) {
                    // Exact, case-sensitive String comparison; the first match wins.
                    if (carrier.getOpcoKey().equals(resolvedKey)) {
                        selectedCarrierIndex = index;
                        return;
                    }
                    index++;
                }
            }
        } else {
            // No selection for the default key
            selectedCarrierIndex = -1;
        }
    }

    /** Same as selectCarrier. */
    public final void applyStoredKey(String opcoKey) {
        selectCarrier(opcoKey);
    }

    public final synchronized void setActive(boolean value) {
        active = value;
    }

    /**
     * Loads configuration parameters and parses data accordingly.
     */
    public final void loadConfig(Config config, String oemKey) {
        // Assigned first because lookup and every read below go through this field.
        this.config = config;

        clientId = null;
        accessToken = null;
        clientSecret = null;
        clientPassword = null;
        accountId = null;
        id = null;
        userId = null;
        tokenType = null;
        region = null;
        locale = null;
        tenant = null;

        deviceName = this.config.getDeviceName();
        maxFolders = this.config.getMaxFolders();
        maxDepth = this.config.getMaxDepth();
        maxSize = this.config.getMaxSize();
        maxFiles = this.config.getMaxFiles();
        maxItems = this.config.getMaxItems();
        uploadChunkBytes = this.config.getUploadChunkBytes();
        downloadChunkBytes = this.config.getDownloadChunkBytes();
        // The config gives these in KB; for example, 512 becomes 524288 bytes. Inputs above
        // 2097151 KB overflow int.
        memoryCacheBytes = this.config.getMemoryCacheKb() * 1024;
        diskCacheBytes = this.config.getDiskCacheKb() * 1024;
        retryAttempts = this.config.getRetryAttempts();
        bufferBytes = this.config.getBufferBytes();
        sizeLimitBytes = this.config.getSizeLimitBytes();
        maxFileSize = this.config.getMaxFileSize();
        minRetryDelay = this.config.getMinRetryDelay();
        queueCapacity = this.config.getQueueCapacity();
        threadCount = this.config.getThreadCount();
        batchLimit = this.config.getBatchLimit();
        cacheSize = this.config.getCacheSize();
        pollInterval = this.config.getPollInterval();
        maxConnections = this.config.getMaxConnections();
        warnPercent = this.config.getWarnPercent();
        quotaPercent = this.config.getQuotaPercent();

        // Extract the number following "w" from the looked-up value
        Pattern pattern = Pattern.compile("^.+w([0-9]+).*");
        // The greedy ^.+ makes the match use the last "w" that is followed by digits, and it
        // requires at least one character before that "w". For example, "photo_w640_w1280" gives
        // "1280", while "w640" alone does not match. Without a match, or when the lookup returns
        // null, widthCode keeps its previous value.
        if (lookup(oemKey) != null) {
            Matcher matcher = pattern.matcher(lookup(oemKey));
            if (matcher.find()) {
                widthCode = matcher.group(1);
            }
        }
        carrierDetails = this.config.getCarriers();

        maxSizeBytes = this.config.getMaxSizeBytes();
        syncFailed = this.config.getSyncFailed();
        syncComplete = this.config.getSyncComplete();
        syncCount = this.config.getSyncCount();
        syncLimit = this.config.getSyncLimit();
        syncRetries = this.config.getSyncLimit();
        syncResult = this.config.getSyncResult();
        pageSize = this.config.getPageSize();

        // App settings
        if (!TextUtils.isEmpty(this.config.getAppFolderName())) {
            appName = this.config.getAppFolderName();
        }
        if (!TextUtils.isEmpty(this.config.getPrimaryAccount())) {
            appVersion = this.config.getPrimaryAccount();
        }
        if (!TextUtils.isEmpty(this.config.getSecondaryAccount())) {
            appBuild = this.config.getSecondaryAccount();
        }

        scaleFactor = this.config.getScaleFactor();
        carrierDetails = this.config.getCarriers();
        primaryUrl = this.config.getPrimaryUrl();
        serverUrl = this.config.getConfigPath();
        downloadUrl = this.config.getWorkingPath();
        shareUrl = this.config.getBackupPath();
        thumbnailUrl = this.config.getProfilePath();
        previewUrl = this.config.getErrorPath();
        backupUrl = this.config.getDownloadPath();
        restoreUrl = this.config.getUploadPath();
        syncUrl = this.config.getTempPath();
        syncTimeout = this.config.getCacheExpiryHours();
        authToken = this.config.getProxyHost();
        refreshToken = this.config.getProxyPort();
        sessionId = this.config.getProxyUser();

        // Replace non-positive values with the fallback value
        if (maxFolders <= 0) {
            maxFolders = retryCount;
        }
        if (maxDepth <= 0) {
            maxDepth = retryCount;
        }
        if (maxSize <= 0) {
            maxSize = retryCount;
        }
        if (maxFiles <= 0) {
            maxFiles = retryCount;
        }
        if (maxItems <= 0) {
            maxItems = retryCount;
        }
        if (maxFileSize <= 0) {
            // maxFileSize is a long, so it receives the int 50 widened to long.
            maxFileSize = retryCount;
        }
        if (minRetryDelay <= 0) {
            minRetryDelay = retryCount;
        }
        if (queueCapacity <= 0) {
            queueCapacity = retryCount;
        }
        if (threadCount <= 0) {
            threadCount = retryCount;
        }
        if (batchLimit <= 0) {
            batchLimit = retryCount;
        }
        if (cacheSize <= 0) {
            cacheSize = retryCount;
        }
        if (pollInterval <= 0) {
            pollInterval = retryCount;
        }
        if (maxConnections <= 0) {
            maxConnections = retryCount;
        }
    }

    private String readStoredKey() {
        // Returns defaultKey when the preference has never been written. The value is read on
        // every call, so selectCarrier(null) sees the currently stored key.
        return preferences.getString(OPCO_KEY, defaultKey);
    }
}
