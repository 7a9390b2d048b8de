package com.minonia.configs;

import com.minonia.configs.carrier.CarrierDetails;
import com.minonia.configs.parsers.XmlCarrierParser;
import com.minonia.configs.parsers.XmlConfigParser;
import com.minonia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds configuration values, filled from the carrier and config XML files.
 */
public class Config {
    /**
     * Passed to both XML parsers by loadCarriers and loadConfig; set only in the constructor.
     */
    private final Log log;

    // === Paths & Storage ===
    private String workingPath = "";
    /**
     * getDownloadPath appends a slash, so this default yields "CloudDownloads/".
     */
    private String downloadFolder = "CloudDownloads";
    private String appFolderName = "MyDrive";
    /**
     * Null until setPrimaryAccount is called, so callers must handle a null account.
     */
    private String primaryAccount = null;
    private String secondaryAccount = null;

    // === Device & Session Metadata ===
    private String deviceId;
    private String serialNumber;
    private String userAgent;
    private String modelName;
    private String brandName;
    private String productName;
    private String manufacturerName;
    private String carrierId;
    private String osVersion;
    private String sessionToken;

    // === UI / Media / Sizing Settings ===
    private int thumbnailWidth = 50;
    private int previewWidth = 50;
    private int thumbnailHeight = 50;
    private int previewHeight = 50;
    private int iconSize = 50;
    /**
     * Replaced by setScaleFactor, which parses a string and throws NumberFormatException on a
     * value that is not a float.
     */
    private float scaleFactor = 0.2f;

    // === Image Processing ===
    private int imageQuality = 90;
    private int cacheQuality = 90;
    private int compressionQuality = 98;
    /**
     * 20971520 bytes is 20 * 1024 * 1024, i.e. 20 MiB; maxVideoSize uses the same default.
     */
    private int largeFileThreshold = 20971520;
    /**
     * 358400 bytes is 350 * 1024, i.e. 350 KiB.
     */
    private int imageBufferBytes = 358400;
    /**
     * 20480 bytes is 20 KiB; the constructor sets this same value again.
     */
    private long smallFileBytes = 20480L;

    // === Video / File Limits ===
    private int maxVideoSize = 20971520;
    /**
     * 524288000 bytes is 500 * 1024 * 1024, i.e. 500 MiB; long, since limits this large may be
     * raised past the int range.
     */
    private long maxFileSize = 524288000L;
    /**
     * Comma separated with no spaces; the getter returns the string as is, so any splitting is
     * left to callers.
     */
    private String audioExtensions = "aiff,aif,aifc,m4a,flac,mp3,mp2,ogv,oga,ogx,ogg,spx,wav,wma";
    private String documentExtensions = "csv,doc,docx,dot,htm,html,pdf,pps,ppt,pptx,ps,rtf,txt,wpd,wps,wpt,xls,xlsx,xml";
    private String defaultAudioFormat = "MP3";

    // === Storage & Cache Management ===
    private long cacheExpiryHours = 7 * 24L;
    /**
     * The constructor overwrites this with the same 168 hours, so the field default and
     * constructor must be kept in step.
     */
    private int cacheCount = 100;
    private long minSyncInterval = 15203;
    private long mediumFileLimit = 383372L;
    private long pollIntervalMillis = 60000;
    private int errorCount = 0;

    // === Networking & Retry Logic ===
    private int retryLimit = 20;
    private int batchLimit = 5;
    /**
     * Retry counts and batchSize have no initializer and stay 0 until their setters run.
     */
    private int uploadRetries;
    private int downloadRetries;
    private int syncRetries;
    private int retryDelay = 6;
    private int timeoutMillis = 30000;
    private int connectTimeout = 120;
    private int sessionTimeout = 28799;
    private int batchSize;
    private int queueLimit = 20;
    private int uploadChunkPercent = 80;
    /**
     * 38 * 256 = 9728 bytes.
     */
    private int bufferSize = 38 * 256;
    private int readBufferSize = 512;
    private int minChunkSize = 1024;
    private long minChunkBytes = 2560;
    private long smallChunkBytes = 2560;
    /**
     * 256000 bytes is 250 * 1024, i.e. 250 KiB.
     */
    private long chunkBytes = 256000;

    // === Feature Flags ===
    private boolean enabled = true;
    private boolean autoSyncEnabled = false;
    private boolean debugEnabled = false;

    // === Keep-alive & Session Handling ===
    private int keepAliveSeconds = 1800;
    private long lastSyncTime;
    private String lastErrorMessage = "";

    // === Upgrade & Carrier Info ===
    private String upgradeUrl = "http://upgrade.example/web/upgrade/upgrade.html";
    private String carrierMessage = "";

    /**
     * Replaced as a whole by setRecipes; findRecipeName iterates it and would throw if it were set
     * to null.
     */
    private List<Recipe> recipes = new ArrayList<Recipe>();
    /**
     * Null until setDefaultRecipeName runs, so findRecipeName can return null when no recipe
     * matches.
     */
    private String defaultRecipeName;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private int maxItems = 40;
    private int maxThreads = 100;
    private int pageLimit = 100;

    // sharing
    private String shareUrl = "";
    private String shareTitle = "";
    private String shareMessage = "";
    private String shareRecipient = "";
    private String shareSubject = "";
    private String shareSender = "";
    private String shareFooter = "";
    private String shareLink = "";
    /**
     * Arrays.asList gives a fixed-size list: add or remove on the default throws
     * UnsupportedOperationException until setExcludedModels replaces it.
     */
    private List<String> excludedModels = Arrays.asList("EK-GC120");
    /**
     * getCarriers returns this live list, so changes made by callers also change this config.
     */
    private List<CarrierDetails> carriers = new ArrayList<CarrierDetails>();
    private int listPageSize = 50;
    private int maxRetries = 3;

    /**
     * Sets the carrier id.
     *
     * @param carrierId the carrier id.
     */
    public final void setCarrierId(final String carrierId) {
        this.carrierId = carrierId;
    }

    /**
     * Gets the carrier id.
     *
     * @return the carrier id.
     */
    public final String getCarrierId() {
        return carrierId;
    }

    /**
     * Sets the OS version.
     *
     * @param osVersion the OS version.
     */
    public final void setOsVersion(final String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Gets the OS version.
     *
     * @return the OS version.
     */
    public final String getOsVersion() {
        return osVersion;
    }

    /**
     * Sets the session token.
     *
     * @param sessionToken the session token.
     */
    public final void setSessionToken(final String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Gets the session token.
     *
     * @return the session token.
     */
    public final String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the upgrade URL.
     *
     * @param upgradeUrl the upgrade URL.
     */
    public final void setUpgradeUrl(final String upgradeUrl) {
        // append "http://" if missing
        this.upgradeUrl = upgradeUrl.startsWith("http") ? upgradeUrl : "http://" + upgradeUrl;
    }

    /**
     * Gets the upgrade URL.
     *
     * @return the upgrade URL.
     */
    public final String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * Sets the scale factor.
     *
     * @param scaleFactor the scale factor.
     */
    public final void setScaleFactor(final String scaleFactor) {
        // Parses with Float.parseFloat: null throws NullPointerException, and non-numeric text
        // throws NumberFormatException, leaving the old value in place.
        this.scaleFactor = Float.parseFloat(scaleFactor);
    }

    /**
     * Gets the scale factor.
     *
     * @return the scale factor.
     */
    public final float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Checks if is enabled.
     *
     * @return true, if is enabled.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled.
     *
     * @param enabled is set to enabled true/false.
     */
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the buffer size.
     *
     * @param bufferSize the buffer size.
     */
    public final void setBufferSize(final int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Gets the buffer size.
     *
     * @return the buffer size.
     */
    public final int getBufferSize() {
        return bufferSize;
    }

    /**
     * Sets the list of supported audio extensions.
     *
     * @param audioExtensions the list of supported audio extensions.
     */
    public final void setAudioExtensions(final String audioExtensions) {
        this.audioExtensions = audioExtensions;
    }

    /**
     * Gets the list of supported audio extensions.
     *
     * @return the list of supported audio extensions.
     */
    public final String getAudioExtensions() {
        return audioExtensions;
    }

    /**
     * Sets the list of supported document extensions.
     *
     * @param documentExtensions the list of supported document extensions.
     */
    public final void setDocumentExtensions(final String documentExtensions) {
        this.documentExtensions = documentExtensions;
    }

    /**
     * Gets the list of supported document extensions.
     *
     * @return the list of supported document extensions.
     */
    public final String getDocumentExtensions() {
        return documentExtensions;
    }

    /**
     * Sets the small file size in bytes.
     *
     * @param smallFileBytes the small file size in bytes.
     */
    public final void setSmallFileBytes(final long smallFileBytes) {
        this.smallFileBytes = smallFileBytes;
    }

    /**
     * Gets the small file size in bytes.
     *
     * @return the small file size in bytes.
     */
    public final long getSmallFileBytes() {
        return smallFileBytes;
    }

    /**
     * Sets default number of upload retries.
     *
     * @param uploadRetries Retries for uploads
     */
    public final void setUploadRetries(final int uploadRetries) {
        this.uploadRetries = uploadRetries;
    }

    /**
     * Gets default number of retries for uploads.
     *
     * @return retries for uploads
     */
    public final int getUploadRetries() {
        return uploadRetries;
    }

    /**
     * Sets default number of download retries.
     *
     * @param downloadRetries retries for downloads
     */
    public final void setDownloadRetries(final int downloadRetries) {
        this.downloadRetries = downloadRetries;
    }

    /**
     * Gets default number of retries for downloads.
     *
     * @return retries for downloads
     */
    public final int getDownloadRetries() {
        return downloadRetries;
    }

    /**
     * Sets the number of sync retries.
     *
     * @param retries retries for sync
     */
    public final void setSyncRetries(final int retries) {
        this.syncRetries = retries;
    }

    /**
     * Gets number of retries for sync.
     *
     * @return retries for sync
     */
    public final int getSyncRetries() {
        return syncRetries;
    }

    /**
     * Sets the batch size.
     *
     * @param batchSize the batch size.
     */
    public final void setBatchSize(final int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Gets the batch size.
     *
     * @return the batch size.
     */
    public final int getBatchSize() {
        return batchSize;
    }

    /**
     * Sets the share URL.
     *
     * @param shareUrn the share URL.
     */
    public final void setShareUrl(final String shareUrn) {
        // The value is stored as given; no URL check or scheme prefix is added, unlike
        // setUpgradeUrl.
        this.shareUrl = shareUrn;
    }
    /**
     * Sets the share title.
     *
     * @param shareTitle the share title.
     */
    public final void setShareTitle(final String shareTitle) {
        this.shareTitle = shareTitle;
    }
    /**
     * Sets the share message.
     *
     * @param shareMessage the share message.
     */
    public final void setShareMessage(final String shareMessage) {
        this.shareMessage = shareMessage;
    }
    /**
     * Sets the share recipient.
     *
     * @param shareRecipient the share recipient.
     */
    public final void setShareRecipient(final String shareRecipient) {
        this.shareRecipient = shareRecipient;
    }
    /**
     * Sets the share subject.
     *
     * @param shareSubject the share subject.
     */
    public final void setShareSubject(final String shareSubject) {
        this.shareSubject = shareSubject;
    }
    /**
     * Sets the share sender.
     *
     * @param shareSender the share sender.
     */
    public final void setShareSender(final String shareSender) {
        this.shareSender = shareSender;
    }
    /**
     * Sets the share footer.
     *
     * @param shareFooter the share footer.
     */
    public final void setShareFooter(final String shareFooter) {
        this.shareFooter = shareFooter;
    }
    /**
     * Sets the share link.
     *
     * @param shareLink the share link.
     */
    public final void setShareLink(final String shareLink) {
        this.shareLink = shareLink;
    }

    /**
     * Gets the share URL.
     *
     * @return the share URL.
     */
    public final String getShareUrl() {
        return shareUrl;
    }
    /**
     * Gets the share title.
     *
     * @return the share title.
     */
    public final String getShareTitle() {
        return shareTitle;
    }
    /**
     * Gets the share message.
     *
     * @return the share message.
     */
    public final String getShareMessage() {
        return shareMessage;
    }
    /**
     * Gets the share recipient.
     *
     * @return the share recipient.
     */
    public final String getShareRecipient() {
        return shareRecipient;
    }
    /**
     * Gets the share subject.
     *
     * @return the share subject.
     */
    public final String getShareSubject() {
        return shareSubject;
    }
    /**
     * Gets the share sender.
     *
     * @return the share sender.
     */
    public final String getShareSender() {
        return shareSender;
    }
    /**
     * Gets the share footer.
     *
     * @return the share footer.
     */
    public final String getShareFooter() {
        return shareFooter;
    }
    /**
     * Gets the share link.
     *
     * @return the share link.
     */
    public final String getShareLink() {
        return shareLink;
    }

    /**
     * Gets the retry delay.
     *
     * @return the retry delay.
     */
    public final int getRetryDelay() {
        return retryDelay;
    }

    /**
     * Sets the retry delay.
     *
     * @param retryDelay the retry delay.
     */
    public final void setRetryDelay(final int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * Gets the timeout.
     *
     * @return the timeout.
     */
    public final int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Sets the timeout.
     *
     * @param timeout the timeout.
     */
    public final void setTimeoutMillis(final int timeout) {
        this.timeoutMillis = timeout;
    }

    /**
     * Gets the time interval for sending keep-alive.
     *
     * @return the keep-alive parameters.
     */
    public final int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    /**
     * Sets the time interval for sending keep-alive.
     *
     * @param  keepAlive the keep-alive parameters.
     */
    public final void setKeepAliveSeconds(final int keepAlive) {
        this.keepAliveSeconds = keepAlive;
    }

    /**
     * Gets the error count.
     *
     * @return errorCount.
     */
    public final int getErrorCount() {
        return errorCount;
    }

    /**
     * Sets the error count.
     *
     * @param errorCount the error count.
     */
    public final void setErrorCount(final int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Gets the session timeout.
     *
     * @return session timeout parameter.
     */
    public final int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Sets the session timeout.
     *
     * @param sessionTimeout the session timeout.
     */
    public final void setSessionTimeout(final int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Sets the working path.
     *
     * @param path the working path.
     */
    public final void setWorkingPath(final String path) {
        this.workingPath = path;
    }

    /**
     * Gets the working path.
     *
     * @return the working path.
     */
    public final String getWorkingPath() {
        return workingPath;
    }

    /**
     * Sets the download folder.
     *
     * @param path the download folder.
     */
    public final void setDownloadFolder(final String path) {
        this.downloadFolder = path;
    }

    /**
     * Gets the download folder.
     *
     * @return the download folder.
     */
    public final String getDownloadPath() {
        // Always adds a trailing slash, so a stored folder name ending in "/" comes back with a
        // doubled slash.
        return downloadFolder + "/";
    }

    /**
     * Sets the root folder of the application on the server.
     *
     * @param path the application root folder.
     */
    public final void setAppFolderName(final String path) {
        this.appFolderName = path;
    }

    /**
     * Gets the root folder of the application on the server.
     *
     * @return the application root folder.
     */
    public final String getAppFolderName() {
        return appFolderName;
    }

    /**
     * Sets the primary account.
     *
     * @param primaryAccount the primary account.
     */
    public final void setPrimaryAccount(final String primaryAccount) {
        this.primaryAccount = primaryAccount;
    }

    /**
     * Gets the primary account.
     *
     * @return primaryAccount.
     */
    public final String getPrimaryAccount() {
        return primaryAccount;
    }

    /**
     * Sets the secondary account.
     *
     * @param secondaryAccount the secondary account.
     */
    public final void setSecondaryAccount(final String secondaryAccount) {
        this.secondaryAccount = secondaryAccount;
    }

    /**
     * Gets the secondary account.
     *
     * @return secondaryAccount.
     */
    public final String getSecondaryAccount() {
        return secondaryAccount;
    }

    /**
     * Sets the device id.
     *
     * @param id the device ID.
     */
    public final void setDeviceId(final String id) {
        this.deviceId = id;
    }

    /**
     * Sets the serial number.
     *
     * @param serialNumber the serial number.
     */
    public final void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets the user agent string.
     *
     * @param userAgent the user agent.
     */
    public final void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Sets the model name.
     *
     * @param modelName the model name of the device.
     */
    public final void setModelName(final String modelName) {
        this.modelName = modelName;
    }

    /**
     * Sets the brand name.
     *
     * @param brandName the brand name of the device.
     */
    public final void setBrandName(final String brandName) {
        this.brandName = brandName;
    }

    /**
     * Sets the product name.
     *
     * @param productName the product name of the device.
     */
    public final void setProductName(final String productName) {
        this.productName = productName;
    }

    /**
     * Sets the manufacturer name.
     *
     * @param manufacturerName the manufacturer name of the device.
     */
    public final void setManufacturerName(final String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    /**
     * Sets the thumbnail width.
     *
     * @param thumbnailWidth the thumbnail width.
     */
    public final void setThumbnailWidth(final String thumbnailWidth) {
        // The same parsing rule applies to every size setter taking a string: a non-integer throws
        // NumberFormatException and the field keeps its old value.
        this.thumbnailWidth = Integer.parseInt(thumbnailWidth);
    }

    /**
     * Sets the preview width.
     *
     * @param previewWidth the preview width.
     */
    public final void setPreviewWidth(final String previewWidth) {
        this.previewWidth = Integer.parseInt(previewWidth);
    }

    /**
     * Sets the thumbnail height.
     *
     * @param thumbnailHeight the thumbnail height.
     */
    public final void setThumbnailHeight(final String thumbnailHeight) {
        this.thumbnailHeight = Integer.parseInt(thumbnailHeight);
    }

    /**
     * Sets the preview height.
     *
     * @param previewHeight the preview height.
     */
    public final void setPreviewHeight(final String previewHeight) {
        this.previewHeight = Integer.parseInt(previewHeight);
    }

    /**
     * Sets the icon size.
     *
     * @param iconSize the icon size.
     */
    public final void setIconSize(final String iconSize) {
        this.iconSize = Integer.parseInt(iconSize);
    }

    /**
     * Gets the device id.
     *
     * @return the device ID.
     */
    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * Gets the serial number.
     *
     * @return the serial number.
     */
    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Gets the user agent string.
     *
     * @return the user agent.
     */
    public final String getUserAgent() {
        return userAgent;
    }

    /**
     * Gets the model name.
     *
     * @return the model name of the device.
     */
    public final String getModelName() {
        return modelName;
    }

    /**
     * Gets the brand name.
     *
     * @return the brand name of the device.
     */
    public final String getBrandName() {
        return brandName;
    }

    /**
     * Gets the product name.
     *
     * @return the product name of the device.
     */
    public final String getProductName() {
        return productName;
    }

    /**
     * Gets the manufacturer name.
     *
     * @return the manufacturer name of the device.
     */
    public final String getManufacturerName() {
        return manufacturerName;
    }

    /**
     * Gets the thumbnail width.
     *
     * @return the thumbnail width.
     */
    public final int getThumbnailWidth() {
        return thumbnailWidth;
    }

    /**
     * Gets the preview width.
     *
     * @return the preview width.
     */
    public final int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * Gets the thumbnail height.
     *
     * @return the thumbnail height.
     */
    public final int getThumbnailHeight() {
        return thumbnailHeight;
    }

    /**
     * Gets the preview height.
     *
     * @return the preview height.
     */
    public final int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Gets the icon size.
     *
     * @return the icon size.
     */
    public final int getIconSize() {
        return iconSize;
    }

    public final void setLargeFileThreshold(int value) { this.largeFileThreshold = value; }
    public final int getLargeFileThreshold() { return largeFileThreshold; }

    public final void setImageBufferBytes(int value) { this.imageBufferBytes = value; }
    public final int getImageBufferBytes() { return imageBufferBytes; }

    public final void setMinChunkSize(int value) { this.minChunkSize = value; }
    public final int getMinChunkSize() { return minChunkSize; }

    public final void setReadBufferSize(int value) { this.readBufferSize = value; }
    public final int getReadBufferSize() { return readBufferSize; }

    public final void setMaxRetries(int value) { this.maxRetries = value; }
    public final int getMaxRetries() { return maxRetries; }

    public final void setMaxVideoSize(int value) { this.maxVideoSize = value; }
    public final int getMaxVideoSize() { return maxVideoSize; }

    public final void setListPageSize(int value) { this.listPageSize = value; }
    public final int getListPageSize() { return listPageSize; }

    public final void setMaxItems(final int maxItems) { this.maxItems = maxItems; }
    public final int getMaxItems() { return maxItems; }

    public final void setMaxThreads(final int maxThreads) { this.maxThreads = maxThreads; }
    public final int getMaxThreads() { return maxThreads; }

    public final void setPageLimit(final int pageLimit) { this.pageLimit = pageLimit; }
    public final int getPageLimit() { return pageLimit; }

    public final void setCacheCount(final int cacheCount) { this.cacheCount = cacheCount; }
    public final int getCacheCount() { return cacheCount; }

    public final void setQueueLimit(final int queueLimit) { this.queueLimit = queueLimit; }
    public final int getQueueLimit() { return queueLimit; }

    public final void setRetryLimit(final int retryLimit) { this.retryLimit = retryLimit; }
    public final int getRetryLimit() { return retryLimit; }

    public final void setBatchLimit(final int batchLimit) { this.batchLimit = batchLimit; }
    public final int getBatchLimit() { return batchLimit; }

    public final void setCacheQuality(final int cacheQuality) { this.cacheQuality = cacheQuality; }
    public final int getCacheQuality() { return cacheQuality; }

    public final void setImageQuality(final int imageQuality) { this.imageQuality = imageQuality; }
    public final int getImageQuality() { return imageQuality; }

    public final void setCarrierMessage(final String message) { this.carrierMessage = message; }
    public final String getCarrierMessage() { return carrierMessage; }

    public final void setDefaultRecipeName(String defaultRecipeName) { this.defaultRecipeName = defaultRecipeName; }

    /**
     * Loops over all Recipes.  If it finds a mime type that it was passed, it'll return the name of the correct Recipe.
     * Otherwise it returns the default.
     *
     * @param  mimeType the mime type.
     */
    public final String findRecipeName(String mimeType) {
        for (final Recipe recipe: recipes) {
            // Called on mimeType, so a recipe with a null mime type is simply skipped rather than
            // throwing.
            if (mimeType.equals(recipe.getMimeType())) {
                return recipe.getName();
            }
        }
        // Reached both when no recipe matches and when the list is empty.
        return defaultRecipeName;
    }

    public final void addCarrier(final CarrierDetails carrier) { carriers.add(carrier); }
    public final List<CarrierDetails> getCarriers() { return carriers; }
    public final void setMaxFileSize(final long maxFileSize) { this.maxFileSize = maxFileSize; }
    public final long getMaxFileSize() { return maxFileSize ; }
    /**
     * This is the only setter for compressionQuality, which starts at 98.
     */
    public final void setCompressionQuality2(final int newCompressionQuality) { this.compressionQuality = newCompressionQuality; }
    public final int  getCompressionQuality() { return compressionQuality; }
    public final void setUploadChunkPercent(int uploadChunkPercent) {
        this.uploadChunkPercent = uploadChunkPercent;
    }

    public final int getUploadChunkPercent() {
        return uploadChunkPercent;
    }

    public final void setCacheExpiryHours(long cacheExpiryHours) { this.cacheExpiryHours = cacheExpiryHours; }
    public final long getCacheExpiryHours() { return cacheExpiryHours; }
    /**
     * Keeps the caller's list itself, so later changes to that list change recipe lookup.
     */
    public final void setRecipes(final List<Recipe> recipes) { this.recipes = recipes; }
    public final void setExcludedModels(final List<String> exludedModels) { this.excludedModels = exludedModels; }
    public final List<String> getExcludedModels() { return excludedModels; }
    public final void setConnectTimeout(final int newConnectTimeout) { this.connectTimeout = newConnectTimeout; }
    public final int  getConnectTimeout() { return connectTimeout; }
    public final void setLastSyncTime(final long time) { this.lastSyncTime = time; }
    public final long getLastSyncTime() { return lastSyncTime; }
    public final void setLastErrorMessage(final String error) { this.lastErrorMessage = error; }
    public final String getLastErrorMessage() { return lastErrorMessage; }

    /**
     * fileSizeLimit and downloadChunkSizeKb are accepted but not stored; every limit keeps its
     * field default until a setter or loadConfig changes it.
     */
    public Config(Log log, String workingPath, long fileSizeLimit, long downloadChunkSizeKb) {
        this.log = log;
        this.workingPath = workingPath;
        // 168 hours is 7 days, matching the field initializer 7 * 24.
        this.cacheExpiryHours = 168L;
        this.smallFileBytes = 20480L;
    }

    // --- Sync Timing Accessors ---
    public final long getMinSyncInterval() { return minSyncInterval; }
    public final long getMediumFileLimit() { return mediumFileLimit; }
    public final long getMinChunkBytes() { return minChunkBytes; }
    public final long getSmallChunkBytes() { return smallChunkBytes; }
    public final long getChunkBytes() { return chunkBytes; }

    public final void setMinSyncInterval(final long interval) { this.minSyncInterval = interval; }
    public final void setMediumFileLimit(final long limit) { this.mediumFileLimit = limit; }
    public final void setMinChunkBytes(final long min) { this.minChunkBytes = min; }
    public final void setSmallChunkBytes(final long small) { this.smallChunkBytes = small; }
    public final void setChunkBytes(final long chunk) { this.chunkBytes = chunk; }

    public final long getPollIntervalMillis() { return pollIntervalMillis; }
    public final void setPollIntervalMillis(final long interval) { this.pollIntervalMillis = interval; }

    public final boolean isAutoSyncEnabled() { return autoSyncEnabled; }
    public final void setAutoSyncEnabled(final boolean autoSync) { this.autoSyncEnabled = autoSync; }

    public final boolean isDebugEnabled() { return debugEnabled; }
    public final void setDebugEnabled(final boolean debug) { this.debugEnabled = debug; }

    public final String getProxyHost() { return proxyHost; }
    public final void setProxyHost(final String host) { this.proxyHost = host; }

    public final String getProxyPort() { return proxyPort; }
    public final void setProxyPort(final String port) { this.proxyPort = port; }

    public final String getProxyUser() { return proxyUser; }
    public final void setProxyUser(final String user) { this.proxyUser = user; }

    /**
     * The parser writes carrier data into this instance, for example through addCarrier; its
     * boolean result is passed straight back, and IO or XML errors propagate to the caller.
     */
    public final boolean loadCarriers(InputStream carrierXml) throws IOException, XmlPullParserException {
        XmlCarrierParser parser = new XmlCarrierParser(log, carrierXml);
        return parser.parse(this);
    }

    /**
     * The parser calls this object's setters, so values read later override earlier ones and
     * fields not named in the XML keep their current values.
     */
    public final boolean loadConfig(InputStream configXml) throws IOException, XmlPullParserException {
        XmlConfigParser parser = new XmlConfigParser(log, configXml);
        return parser.parse(this);
    }

    // --- Values that SncConfiguration reads; the config XML sets them by element name ---
    private String deviceName = null;
    private int maxFolders = 0;
    private int maxDepth = 0;
    private int maxSize = 0;
    private int maxFiles = 0;
    private int minRetryDelay = 40;
    private int queueCapacity = 100;
    private int threadCount = 100;
    private int cacheSize = 20;
    private int pollInterval = 20;
    private int maxConnections = 20;
    private int warnPercent = 90;
    private int quotaPercent = 90;
    private long maxSizeBytes = 0L;
    private int syncFailed = 0;
    private String primaryUrl = null;
    private String configPath = null;
    private String backupPath = null;
    private String profilePath = null;
    private String errorPath = null;
    private String uploadPath = null;
    private String tempPath = null;
    private int uploadChunkBytes = 20971520;
    private int downloadChunkBytes = 20971520;
    private int memoryCacheKb = 1024;
    private int diskCacheKb = 512;
    private int retryAttempts = 3;
    private int bufferBytes = 358400;
    private long sizeLimitBytes = 20480L;
    private int syncComplete = 0;
    private int syncCount = 0;
    private int syncLimit = 0;
    private int syncResult = 0;
    private int pageSize = 0;
    private String backendId = "";
    public final String getDeviceName() { return deviceName; }
    public final void setDeviceName(final String deviceName) { this.deviceName = deviceName; }
    public final int getMaxFolders() { return maxFolders; }
    public final void setMaxFolders(final int maxFolders) { this.maxFolders = maxFolders; }
    public final int getMaxDepth() { return maxDepth; }
    public final void setMaxDepth(final int maxDepth) { this.maxDepth = maxDepth; }
    public final int getMaxSize() { return maxSize; }
    public final void setMaxSize(final int maxSize) { this.maxSize = maxSize; }
    public final int getMaxFiles() { return maxFiles; }
    public final void setMaxFiles(final int maxFiles) { this.maxFiles = maxFiles; }
    public final int getMinRetryDelay() { return minRetryDelay; }
    public final void setMinRetryDelay(final int minRetryDelay) { this.minRetryDelay = minRetryDelay; }
    public final int getQueueCapacity() { return queueCapacity; }
    public final void setQueueCapacity(final int queueCapacity) { this.queueCapacity = queueCapacity; }
    public final int getThreadCount() { return threadCount; }
    public final void setThreadCount(final int threadCount) { this.threadCount = threadCount; }
    public final int getCacheSize() { return cacheSize; }
    public final void setCacheSize(final int cacheSize) { this.cacheSize = cacheSize; }
    public final int getPollInterval() { return pollInterval; }
    public final void setPollInterval(final int pollInterval) { this.pollInterval = pollInterval; }
    public final int getMaxConnections() { return maxConnections; }
    public final void setMaxConnections(final int maxConnections) { this.maxConnections = maxConnections; }
    public final int getWarnPercent() { return warnPercent; }
    public final void setWarnPercent(final int warnPercent) { this.warnPercent = warnPercent; }
    public final int getQuotaPercent() { return quotaPercent; }
    public final void setQuotaPercent(final int quotaPercent) { this.quotaPercent = quotaPercent; }
    public final long getMaxSizeBytes() { return maxSizeBytes; }
    public final void setMaxSizeBytes(final long maxSizeBytes) { this.maxSizeBytes = maxSizeBytes; }
    public final int getSyncFailed() { return syncFailed; }
    public final void setSyncFailed(final int syncFailed) { this.syncFailed = syncFailed; }
    public final String getPrimaryUrl() { return primaryUrl; }
    public final void setPrimaryUrl(final String primaryUrl) { this.primaryUrl = primaryUrl; }
    public final String getConfigPath() { return configPath; }
    public final void setConfigPath(final String configPath) { this.configPath = configPath; }
    public final String getBackupPath() { return backupPath; }
    public final void setBackupPath(final String backupPath) { this.backupPath = backupPath; }
    public final String getProfilePath() { return profilePath; }
    public final void setProfilePath(final String profilePath) { this.profilePath = profilePath; }
    public final String getErrorPath() { return errorPath; }
    public final void setErrorPath(final String errorPath) { this.errorPath = errorPath; }
    public final String getUploadPath() { return uploadPath; }
    public final void setUploadPath(final String uploadPath) { this.uploadPath = uploadPath; }
    public final String getTempPath() { return tempPath; }
    public final void setTempPath(final String tempPath) { this.tempPath = tempPath; }
    public final int getUploadChunkBytes() { return uploadChunkBytes; }
    public final void setUploadChunkBytes(final int uploadChunkBytes) { this.uploadChunkBytes = uploadChunkBytes; }
    public final int getDownloadChunkBytes() { return downloadChunkBytes; }
    public final void setDownloadChunkBytes(final int downloadChunkBytes) { this.downloadChunkBytes = downloadChunkBytes; }
    public final int getMemoryCacheKb() { return memoryCacheKb; }
    public final void setMemoryCacheKb(final int memoryCacheKb) { this.memoryCacheKb = memoryCacheKb; }
    public final int getDiskCacheKb() { return diskCacheKb; }
    public final void setDiskCacheKb(final int diskCacheKb) { this.diskCacheKb = diskCacheKb; }
    public final int getRetryAttempts() { return retryAttempts; }
    public final void setRetryAttempts(final int retryAttempts) { this.retryAttempts = retryAttempts; }
    public final int getBufferBytes() { return bufferBytes; }
    public final void setBufferBytes(final int bufferBytes) { this.bufferBytes = bufferBytes; }
    public final long getSizeLimitBytes() { return sizeLimitBytes; }
    public final void setSizeLimitBytes(final long sizeLimitBytes) { this.sizeLimitBytes = sizeLimitBytes; }
    public final int getSyncComplete() { return syncComplete; }
    public final void setSyncComplete(final int syncComplete) { this.syncComplete = syncComplete; }
    public final int getSyncCount() { return syncCount; }
    public final void setSyncCount(final int syncCount) { this.syncCount = syncCount; }
    public final int getSyncLimit() { return syncLimit; }
    public final void setSyncLimit(final int syncLimit) { this.syncLimit = syncLimit; }
    public final int getSyncResult() { return syncResult; }
    public final void setSyncResult(final int syncResult) { this.syncResult = syncResult; }
    public final int getPageSize() { return pageSize; }
    public final void setPageSize(final int pageSize) { this.pageSize = pageSize; }
    public final String getBackendId() { return backendId; }
    public final void setBackendId(final String backendId) { this.backendId = backendId; }
}
