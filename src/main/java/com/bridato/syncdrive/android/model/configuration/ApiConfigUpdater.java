/*
 * Downloads, stores and applies remote configuration in three parts: an SNC descriptor fetched per
 * operator code, a carrier list file and a client (handset) configuration file. The results go
 * into one shared SncConfiguration, and registered listeners are told what changed. refreshConfig
 * is the public entry point. It first makes sure a carrier file exists by fetching the "default"
 * descriptor and the carrier URL it names. It then fetches the operator's descriptor and, when
 * that version is newer than the stored client version, downloads the handset file, applies it,
 * broadcasts an intent and records the new version. Every download is buffered in memory and
 * written to disk, with one storage fallback and retry. Afterwards the cached files are read back
 * from disk so the SncConfiguration matches what is stored.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.transport.TransportException;
import com.minonia.android.transport.http.HttpRequest;
import com.minonia.android.transport.http.HttpRequestData;
import com.minonia.android.transport.http.HttpResponseData;
import com.minonia.configs.Config;
import com.minonia.configs.carrier.CarrierDetails;
import com.minonia.configs.snc.SncConfig;
import com.minonia.configs.snc.SncConfiguration;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.exceptions.FallbackException;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileInputStreamFactory;
import com.minonia.storage.io.CustomFileInputStream;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Injected as a single instance, so mServerUrl, the listener list and the SncConfiguration below
 * are shared by every caller.
 */
@Singleton
public class ApiConfigUpdater {
    private final Context context;
    private final Provider<Config> mConfigProvider;
    private final DataStorage mDataStorage;
    private final DebugProperties mDebugProperties;
    private final FileFactory fileFactory;
    private final FileInputStreamFactory fileInputStreamFactory;
    private final Converter mFactory;
    private final HttpRequest mHttpRequest;
    /**
     * Guarded by its own monitor in addListener and notifyListeners, not by the instance lock that
     * the refresh methods hold.
     */
    private final List<SncConfigurationChangeListener> mListeners = new ArrayList();
    private final Log mLog;
    private final PreferenceManager mPreferenceManager;
    private boolean mRefreshing = false;
    /**
     * Base URL for the "default" descriptor, set through setServerUrl; the debug property
     * sncconfig.url takes its place when present.
     */
    private String mServerUrl;
    private final SncConfiguration mSncConfiguration;
    private boolean mUpdate = false;
    /**
     * Query parameter name added, with the value "0", to descriptor requests for any operator code
     * other than "default".
     */
    private String mVerKey = "version";

    @Inject
    public ApiConfigUpdater(Log log, Context context, Provider<Config> provider, Converter converter, HttpRequest httpRequest, DataStorage dataStorage, FileFactory fileFactory, FileInputStreamFactory fileInputStreamFactory, PreferenceManager preferenceManager, PreferencesEndPoint preferencesEndPoint, DebugProperties debugProperties) {
        this.mLog = log;
        this.context = context;
        this.mConfigProvider = provider;
        this.mFactory = converter;
        this.mHttpRequest = httpRequest;
        this.mDataStorage = dataStorage;
        this.fileFactory = fileFactory;
        this.fileInputStreamFactory = fileInputStreamFactory;
        this.mPreferenceManager = preferenceManager;
        this.mDebugProperties = debugProperties;
        // This SncConfiguration holds the carrier list, carrier index, descriptor and active flag
        // that the rest of the class reads and writes; it is built from the injected preferences
        // endpoint.
        this.mSncConfiguration = new SncConfiguration(this.mLog, preferencesEndPoint.getPreferences(), 20480L, 168L, "480", "default");
    }

    /**
     * Fetches the "default" descriptor, downloads the carrier list it points to into the secondary
     * config file, and stores the descriptor's version as the global version. Returns the carrier
     * at the stored index, or the first downloaded carrier when no index is set. Throws
     * ModelException when the descriptor stays null or no carriers arrive, and in both cases
     * leaves the global version unchanged.
     */
    private synchronized CarrierDetails downloadGlobalConfig(boolean checkVersion) throws ModelException {
        this.mLog.d("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b)", Boolean.valueOf(false));
        SncConfig downloadSncConfig = downloadSncConfig("default");
        if (downloadSncConfig == null) {
            // downloadSncConfig returns null when the saved file fails to parse or validate, so
            // one more attempt is made before giving up.
            this.mLog.d("ApiConfigUpdater", "[downloadGlobalConfig] try one more time after reset of UA");
            downloadSncConfig = downloadSncConfig("default");
        }
        if (downloadSncConfig == null) {
            this.mLog.d("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b): SNC config is null", Boolean.valueOf(false));
            throw new ModelException("err_illegalargument", "[downloadGlobalConfig] SNC config is null");
        }
        int globalVersion = this.mPreferenceManager.getGlobalVersion();
        int newVersion = Converter.parseIntOrZero(downloadSncConfig.getVersion());
        this.mLog.d("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : download attempt", Boolean.valueOf(false), Integer.valueOf(globalVersion), Integer.valueOf(newVersion));
        // The descriptor's getCarriers value is used as the URL of the carrier file to download.
        Config downloadCarrierFile = downloadCarrierFile(downloadSncConfig.getCarriers(), this.mDataStorage.getSecondaryConfigFile());
        // A null config, a null carrier list and an empty carrier list all end here, so callers
        // never receive a carrier from an empty download.
        if (downloadCarrierFile == null || downloadCarrierFile.getCarriers() == null || downloadCarrierFile.getCarriers().size() <= 0) {
            this.mLog.d("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : download failed", Boolean.valueOf(false), Integer.valueOf(globalVersion), Integer.valueOf(newVersion));
            throw new ModelException("err_illegalargument", "[downloadGlobalConfig] No carrier found in response");
        }
        CarrierDetails carrierDetails;
        this.mSncConfiguration.setCarrierDetails(downloadCarrierFile.getCarriers());
        // Reads back the carrier file just written and notifies listeners with CARRIER; the
        // boolean it returns is not used here.
        loadCachedConfigs(true);
        // An index of -1 selects the first downloaded carrier. Otherwise getCarrierDetails is
        // used, and it returns null when the index does not fit the list.
        if (this.mSncConfiguration.getCarrierIndex() == -1) {
            carrierDetails = downloadCarrierFile.getCarriers().get(0);
        } else {
            carrierDetails = getCarrierDetails();
        }
        // The version is saved only after the carriers have been stored and a carrier chosen, so a
        // failure above leaves the old global version in place.
        this.mPreferenceManager.setGlobalVersion(newVersion);
        this.mLog.d("ApiConfigUpdater", "downloadGlobalConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : downloaded successfully", Boolean.valueOf(false), Integer.valueOf(globalVersion), Integer.valueOf(newVersion));
        return carrierDetails;
    }

    /**
     * Runs the global download with checkVersion set to false.
     */
    private synchronized CarrierDetails downloadGlobalConfigDefault() throws ModelException {
        return downloadGlobalConfig(false);
    }

    /**
     * Uses the manager's SNC address as the operator code. ModelExceptions from the operator stage
     * reach the caller; failures of the global stage do not.
     */
    public final synchronized void refreshConfig(ApiConfigManager apiConfigManager) throws ModelException {
        refreshConfigForOpCo(apiConfigManager, apiConfigManager.getSncAddress(), false);
    }

    /**
     * Global stage first, then the operator stage, then a reload from disk. Only a ModelException
     * raised in the operator stage stops the method before the reload.
     */
    private synchronized void refreshConfigForOpCo(ApiConfigManager apiConfigManager, String opCo, boolean forceRefresh) throws ModelException {
        SncConfig sncConfig;
        ModelException modelException;
        this.mLog.d("ApiConfigUpdater", "> refreshConfig()");
        // "default" names the global descriptor, which downloadGlobalConfig handles, so it is
        // rejected here along with an empty code.
        if (TextUtils.isEmpty(opCo) || "default".equals(opCo)) {
            throw new ModelException("err_illegalargument", String.format("Invalid OpCo (%s) - Can not download local config", new Object[]{opCo}));
        }
        // Set before any download starts.
        this.mRefreshing = true;
        try {
            // With no client config file on disk, the stored client version is reset to 0, so any
            // descriptor with a version above 0 triggers a fresh handset download.
            if (!this.fileFactory.createFile(this.mDataStorage.getConfigFile()).exists()) {
                this.mPreferenceManager.setClientVersion(0);
            }
            // The global descriptor and carrier list are fetched only when no carrier file exists
            // at the current secondary config path.
            if (!carrierFileExists()) {
                downloadGlobalConfigDefault();
            }
        } catch (ModelException e) {
            // a failed global config download does not stop the local refresh
            this.mLog.d("ApiConfigUpdater", "[refreshConfig] %s", e.getMessage());
        }
        try {
            // When the debug property force.config.update.with.version is present, it replaces the
            // stored client version as the baseline for the comparison below.
            int clientVersion = this.mDebugProperties.getIntProperty("force.config.update.with.version", this.mPreferenceManager.getClientVersion(), 1);
            sncConfig = downloadSncConfig(opCo);
            this.mLog.d("ApiConfigUpdater", "[refreshConfig] WTF");
            if (sncConfig == null) {
                this.mLog.d("ApiConfigUpdater", "[refreshConfig] try one more time after reset of UA");
                sncConfig = downloadSncConfig(opCo);
            }
            // If both attempts return null, nothing is updated, but the app version is still saved
            // and the cache is still reloaded below.
            if (sncConfig != null) {
                boolean updateNeeded;
                int latestVersion = Converter.parseIntOrZero(sncConfig.getVersion());
                this.mLog.d("ApiConfigUpdater", "[refreshConfig] retrieved sncconfig latest version: %d, current version: %d", Integer.valueOf(latestVersion), Integer.valueOf(clientVersion));
                // Example: latest version 5 against client version 4 updates; 4 against 4, or 3
                // against 4, logs "no change".
                if (latestVersion > clientVersion) {
                    updateNeeded = true;
                } else {
                    updateNeeded = false;
                }
                if (updateNeeded) {
                    this.mLog.d("ApiConfigUpdater", "[refreshConfig] updating files dconf=%b", Boolean.valueOf(true));
                    // The descriptor is stored before the handset file is downloaded, so
                    // getSncConfig below reads the new handset URL.
                    this.mSncConfiguration.setSncConfig(sncConfig);
                    // An empty handset URL makes the manager rebuild its constants instead of
                    // downloading a handset file.
                    if (TextUtils.isEmpty(this.mSncConfiguration.getSncConfig().getHandsetConfig())) {
                        apiConfigManager.initConstants();
                    } else {
                        Config downloadClientConfigurationFile = downloadClientConfigurationFile(sncConfig.getHandsetConfig(), this.mDataStorage.getConfigFile());
                        // A failed download throws rather than returning null, and that exception
                        // is caught and rethrown below before the client version is updated.
                        if (downloadClientConfigurationFile != null) {
                            applyConfig(downloadClientConfigurationFile, ConfigChangedType.CARRIER_AND_CLIENT);
                        }
                    }
                    // The broadcast goes out after either branch, once an update was needed.
                    Intent intent = new Intent("com.bridato.syncdrive.intent.action.MIN_BATTERY_CONFIG_LEVEL_CHANGED");
                    MCTBroadcastManager.getInstance(this.context);
                    MCTBroadcastManager.sendBroadcast(intent);
                    // Stored last, so a download failure earlier in this block keeps the old
                    // version and the next refresh tries again.
                    this.mPreferenceManager.setClientVersion(latestVersion);
                } else {
                    this.mLog.d("ApiConfigUpdater", "[refreshConfig] no change");
                }
            }
        } catch (ModelException e2) {
            // Logged and rethrown; the app version save and the cache reload below are then
            // skipped.
            modelException = e2;
            this.mLog.d("ApiConfigUpdater", "[refreshConfig] %s", modelException.getMessage());
            throw modelException;
        }
        // Reloads in full mode: client config, carriers and descriptor are read from disk, applied
        // with CARRIER_AND_CLIENT, and the configuration is marked active.
        this.mPreferenceManager.saveConfigAppVersion();
        loadCachedConfigs(false);
        this.mLog.d("ApiConfigUpdater", "< refreshConfig() mConfigInitalized= %b", Boolean.valueOf(this.mSncConfiguration.isActive()));
    }

    /**
     * Returns the same SncConfiguration instance this class updates, so callers see later
     * refreshes through it.
     */
    public final SncConfiguration getSncConfiguration() {
        return this.mSncConfiguration;
    }

    /**
     * Produces the descriptor for an operator code by saving its bytes to the SNC config file and
     * parsing that file back. Returns null when the saved file does not parse or validate, and
     * deletes that file first. Throws ModelException for I/O and transport errors, non-200
     * responses, a missing location URI and storage that still fails after the fallback.
     */
    private SncConfig downloadSncConfig(String opCo) throws ModelException {
        String stringProperty;
        CustomFileInputStream fileInputStream = null;
        String sncConfigFile = this.mDataStorage.getSncConfigFile();
        // an empty or unresolved path means the storage paths have to be set up again
        if (TextUtils.isEmpty(sncConfigFile) || sncConfigFile.contains("null") || String.format("/%s", new Object[]{"sncconfig"}).equals(sncConfigFile)) {
            this.mLog.d("ApiConfigUpdater", "ensurePathsAreSetup: Wrong snc config path detected: %s", sncConfigFile);
            // Resets the paths using the backend id held in the SncConfiguration; later calls read
            // the SNC path again through getSncConfigFile, so they pick up the reset path.
            this.mDataStorage.resetConfigAndCachePaths("ApiConfigUpdater", false, this.mSncConfiguration.getBackendId());
        }
        this.mLog.d("ApiConfigUpdater", "> downloadSNCConfigFile (meaning SncConfig)");
        // "default" is fetched from the server URL. Every other code is fetched from the
        // "location.uri" value in the private "ch_prefs" preferences, which must be non-empty.
        if ("default".equals(opCo)) {
            stringProperty = this.mDebugProperties.getStringProperty("sncconfig.url", this.mServerUrl);
        } else {
            stringProperty = this.context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("location.uri", null);
            if (TextUtils.isEmpty(stringProperty)) {
                throw new ModelException("err_url", "Can not download local SNC config: NabUtil.SNC_LOCATION_URI is empty");
            }
        }
        // Adds a trailing slash only when one is missing: base "a/b" with code "xy" gives
        // "a/b/xy", and base "a/b/" gives the same.
        String baseUrl = (stringProperty == null || stringProperty.endsWith("/")) ? stringProperty : stringProperty + "/";
        String url = baseUrl + opCo;
        this.mLog.d("downloadSNCConfigFile: url: ", url);
        SncConfig sncConfig = new SncConfig(this.mLog);
        // In local mode the bytes come from a file on the device, named by buildCacheKey from the
        // URL, instead of from the network.
        if (this.mDebugProperties.getBooleanProperty("local.snc.config", false)) {
            try {
                ArrayList chunks = new ArrayList();
                // The stream is collected into chunks with a byte count first, so the same bytes
                // can be written a second time after a storage fallback.
                int byteCount = this.mDataStorage.saveStreamToArrayList(this.fileInputStreamFactory.create(buildCacheKey(url)), chunks);
                try {
                    this.mDataStorage.saveArrayListToFile(chunks, this.mDataStorage.getSncConfigFile(), byteCount);
                } catch (FallbackException e) {
                    FallbackException fallbackException = e;
                    fallbackException.printStackTrace();
                    this.mLog.e("ApiConfigUpdater", "FallbackException caught 1");
                    // fallBack switches storage, and the retry asks getSncConfigFile again so it
                    // writes to the new location; a second failure ends as err_no_space_on_device.
                    this.mDataStorage.fallBack("ApiConfigUpdater", HandsetStorageDetectionReason.READ_WRITE_ACCESS, this.mSncConfiguration.getBackendId());
                    try {
                        this.mDataStorage.saveArrayListToFile(chunks, this.mDataStorage.getSncConfigFile(), byteCount);
                    } catch (FallbackException e2) {
                        fallbackException = e2;
                        this.mLog.d("ApiConfigUpdater", "------- FallbackException 2 pre - we will show a warning screen now");
                        fallbackException.printStackTrace();
                        this.mLog.d("ApiConfigUpdater", "------- FallbackException 2 after print");
                        this.mLog.w("ApiConfigUpdater", "FallbackException caught 2, throwing ModelException");
                        throw new ModelException("err_no_space_on_device");
                    }
                }
                if (!sncConfig.parseConfig(this.mDataStorage.getFileInputStream(this.mDataStorage.getSncConfigFile())) || !sncConfig.isValid()) {
                    this.fileFactory.createFile(this.mDataStorage.getSncConfigFile()).delete();
                    return null;
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                throw new ModelException("err_io", e3.getMessage(), e3);
            } catch (XmlPullParserException e4) {
                e4.printStackTrace();
            }
        } else {
            HttpRequestData httpRequestData = new HttpRequestData(url);
            // Operator descriptors carry the version parameter; the default descriptor is
            // requested without it.
            if (!"default".equals(opCo)) {
                httpRequestData.addParameter(this.mVerKey, Integer.valueOf(0).toString());
            }
            // Plain request mode, and the request is sent without the Authorization and
            // Accept-encoding headers.
            this.mHttpRequest.setPlainRequest(true);
            httpRequestData.removeHeader("Authorization");
            httpRequestData.removeHeader("Accept-encoding");
            this.mLog.d("ApiConfigUpdater", "------- requesting sncconfig using GET -------");
            HttpResponseData httpResponseData;
            try {
                httpResponseData = this.mHttpRequest.get(httpRequestData);
            } catch (IOException e8) {
                e8.printStackTrace();
                this.mLog.w("ApiConfigUpdater", "IOException caught when performing 'get', throwing ModelException");
                throw new ModelException("err_io", e8.getMessage(), e8);
            } catch (TransportException e9) {
                e9.printStackTrace();
                this.mLog.w("ApiConfigUpdater", "TransportException caught when performing 'get', throwing ModelException");
                throw new ModelException(e9.getCode(), e9.getMessage(), e9.getException());
            }
            this.mLog.d("ApiConfigUpdater", "------- response with sncconfig returned -------");
            try {
                // A non-200 status becomes a ModelException that carries the HTTP status code and
                // message.
                if (httpResponseData.getStatusCode() != 200) {
                    this.mHttpRequest.release(httpResponseData);
                    throw new ModelException(httpResponseData.getStatusCode(), httpResponseData.getStatusMessage());
                }
                this.mLog.d("ApiConfigUpdater", "------- response with sncconfig returned - HTTP_CODE_OK -------");
                ArrayList chunks = new ArrayList();
                int byteCount = this.mDataStorage.saveStreamToArrayList(httpResponseData.getContent(), chunks);
                try {
                    this.mDataStorage.saveArrayListToFile(chunks, this.mDataStorage.getSncConfigFile(), byteCount);
                } catch (FallbackException e5) {
                    FallbackException fallbackException = e5;
                    fallbackException.printStackTrace();
                    this.mLog.e("ApiConfigUpdater", "FallbackException caught 1");
                    this.mDataStorage.fallBack("ApiConfigUpdater", HandsetStorageDetectionReason.READ_WRITE_ACCESS, this.mSncConfiguration.getBackendId());
                    try {
                        this.mDataStorage.saveArrayListToFile(chunks, this.mDataStorage.getSncConfigFile(), byteCount);
                    } catch (FallbackException e6) {
                        fallbackException = e6;
                        this.mLog.d("ApiConfigUpdater", "------- FallbackException 2 pre - we will show a warning screen now");
                        fallbackException.printStackTrace();
                        this.mLog.d("ApiConfigUpdater", "------- FallbackException 2 after print");
                        this.mLog.w("ApiConfigUpdater", "FallbackException caught 2, throwing ModelException");
                        throw new ModelException("err_no_space_on_device");
                    }
                }
                fileInputStream = this.mDataStorage.getFileInputStream(this.mDataStorage.getSncConfigFile());
                // A fresh SncConfig receives the parse of the file that was just written.
                sncConfig = new SncConfig(this.mLog);
                if (!sncConfig.parseConfig(fileInputStream) || !sncConfig.isValid()) {
                    new File(this.mDataStorage.getSncConfigFile()).delete();
                    return null;
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                throw new ModelException("err_io", e3.getMessage(), e3);
            } catch (XmlPullParserException e7) {
                e7.printStackTrace();
                new File(this.mDataStorage.getSncConfigFile()).delete();
                return null;
            } finally {
                this.mHttpRequest.release(httpResponseData);
                IOUtils.closeQuietly(fileInputStream);
            }
        }
        this.mLog.d("ApiConfigUpdater", "< downloadSNCConfigFile (meaning SncConfig)");
        return sncConfig;
    }

    /**
     * Turns a URL into a local file key by replacing every '/', ':' and '.' with '_' (for example
     * "a.b/c:d" becomes "a_b_c_d"), then resolves that key through the debug properties.
     */
    private String buildCacheKey(String url) {
        return this.mDebugProperties.resolveConfigPath(url.replaceAll("[/:\\.]", "_"));
    }

    /**
     * Copies the content at url into destinationPath without parsing it, using the local file
     * named by the key in local mode and an HTTP GET otherwise. Failures become ModelException,
     * including storage that still fails after one fallback.
     */
    private void downloadFile(String url, String destinationPath) throws ModelException {
        this.mLog.d("ApiConfigUpdater", "> downloadFile");
        if (this.mDebugProperties.getBooleanProperty("local.snc.config", false)) {
            try {
                ArrayList chunks = new ArrayList();
                int byteCount = this.mDataStorage.saveStreamToArrayList(this.fileInputStreamFactory.create(buildCacheKey(url)), chunks);
                try {
                    this.mDataStorage.saveArrayListToFile(chunks, destinationPath, byteCount);
                } catch (FallbackException e) {
                    FallbackException fallbackException = e;
                    fallbackException.printStackTrace();
                    this.mLog.e("ApiConfigUpdater", "FallbackException caught 1");
                    // Decided before fallBack changes the paths: the retry writes to the new
                    // secondary config path for the carrier file and to the new config path for
                    // any other destination.
                    boolean isCarrierFile = destinationPath.equals(this.mDataStorage.getSecondaryConfigFile());
                    this.mDataStorage.fallBack("ApiConfigUpdater", HandsetStorageDetectionReason.READ_WRITE_ACCESS, this.mSncConfiguration.getBackendId());
                    try {
                        this.mDataStorage.saveArrayListToFile(chunks, isCarrierFile ? this.mDataStorage.getSecondaryConfigFile() : this.mDataStorage.getConfigFile(), byteCount);
                    } catch (FallbackException e2) {
                        fallbackException = e2;
                        this.mLog.d("ApiConfigUpdater", "------- downloadFile FallbackException 2");
                        fallbackException.printStackTrace();
                        throw new ModelException("err_no_space_on_device");
                    }
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                this.mLog.w("ApiConfigUpdater", "IOException caught, throwing ModelException");
                throw new ModelException("err_io", e3.getMessage(), e3);
            }
        } else {
            HttpRequestData httpRequestData = new HttpRequestData(url);
            HttpResponseData httpResponseData = null;
            this.mHttpRequest.setPlainRequest(true);
            httpRequestData.removeHeader("Authorization");
            httpRequestData.removeHeader("Accept-encoding");
            this.mLog.d("ApiConfigUpdater", "------ requesting: %s", url);
            try {
                httpResponseData = this.mHttpRequest.get(httpRequestData);
                // Only status 200 is saved; any other status throws with just the code.
                if (httpResponseData.getStatusCode() == 200) {
                    this.mLog.d("ApiConfigUpdater", "------ response returned - HTTP_CODE_OK ------");
                    ArrayList chunks = new ArrayList();
                    int byteCount = this.mDataStorage.saveStreamToArrayList(httpResponseData.getContent(), chunks);
                    try {
                        this.mDataStorage.saveArrayListToFile(chunks, destinationPath, byteCount);
                    } catch (FallbackException e4) {
                        FallbackException fallbackException = e4;
                        fallbackException.printStackTrace();
                        this.mLog.e("ApiConfigUpdater", "FallbackException caught 1");
                        boolean isCarrierFile = destinationPath.equals(this.mDataStorage.getSecondaryConfigFile());
                        this.mDataStorage.fallBack("ApiConfigUpdater", HandsetStorageDetectionReason.READ_WRITE_ACCESS, this.mSncConfiguration.getBackendId());
                        try {
                            // Same fallback and single retry as the local branch above.
                            this.mDataStorage.saveArrayListToFile(chunks, isCarrierFile ? this.mDataStorage.getSecondaryConfigFile() : this.mDataStorage.getConfigFile(), byteCount);
                        } catch (FallbackException e5) {
                            fallbackException = e5;
                            this.mLog.d("ApiConfigUpdater", "------- downloadFile FallbackException 2");
                            fallbackException.printStackTrace();
                            throw new ModelException("err_no_space_on_device");
                        }
                    }
                } else {
                    this.mHttpRequest.release(httpResponseData);
                    throw new ModelException(httpResponseData.getStatusCode());
                }
            } catch (IOException e32) {
                e32.printStackTrace();
                this.mLog.w("ApiConfigUpdater", "IOException caught, throwing ModelException");
                throw new ModelException("err_io", e32.getMessage(), e32);
            } catch (TransportException e6) {
                e6.printStackTrace();
                this.mLog.w("ApiConfigUpdater", "TransportException caught, throwing ModelException");
                throw new ModelException(e6.getCode(), e6.getMessage(), e6.getException());
            } finally {
                this.mHttpRequest.release(httpResponseData);
            }
        }
        this.mLog.d("ApiConfigUpdater", "< downloadFile");
    }

    /**
     * Downloads the carrier list and parses it into a newly provided Config. It reads the file
     * from the current secondary config path, which is where the single caller writes it and where
     * a fallback retry would write it.
     */
    private Config downloadCarrierFile(String sUri, String destinationPath) throws ModelException {
        CustomFileInputStream fileInputStream = null;
        this.mLog.d("ApiConfigUpdater", "downloadCarrierFile");
        Config config = this.mConfigProvider.get();
        try {
            downloadFile(sUri, destinationPath);
            fileInputStream = this.mDataStorage.getFileInputStream(this.mDataStorage.getSecondaryConfigFile());
            config.loadCarriers(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            this.mLog.w("ApiConfigUpdater", "IOException caught, throwing ModelException");
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (XmlPullParserException e2) {
            this.mLog.d("ApiConfigUpdater", "------- XmlPullParserException before");
            e2.printStackTrace();
            this.mLog.d("ApiConfigUpdater", "------- XmlPullParserException after");
            throw new ModelException("err_xml", e2.getMessage(), e2);
        } catch (Exception e3) {
            e3.printStackTrace();
            this.mLog.w("ApiConfigUpdater", "Exception caught, throwing ModelException");
            throw new ModelException("err_generic", e3.getMessage(), e3);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
        this.mLog.d("ApiConfigUpdater", "< downloadCarrierFile");
        return config;
    }

    /**
     * Downloads the handset configuration and parses it into a newly provided Config, reading it
     * from the current config path, where the caller writes it and where a fallback retry writes
     * it.
     */
    private Config downloadClientConfigurationFile(String sUri, String destinationPath) throws ModelException {
        CustomFileInputStream fileInputStream = null;
        Config config = this.mConfigProvider.get();
        try {
            downloadFile(sUri, destinationPath);
            fileInputStream = this.mDataStorage.getFileInputStream(this.mDataStorage.getConfigFile());
            config.loadConfig(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            this.mLog.w("ApiConfigUpdater", "IOException caught, throwing ModelException");
            throw new ModelException("err_io", e.getMessage(), e);
        } catch (XmlPullParserException e2) {
            this.mLog.d("ApiConfigUpdater", "------- XmlPullParserException before");
            e2.printStackTrace();
            this.mLog.d("ApiConfigUpdater", "------- XmlPullParserException after");
            throw new ModelException("err_xml", e2.getMessage(), e2);
        } catch (Exception e3) {
            e3.printStackTrace();
            this.mLog.w("ApiConfigUpdater", "Exception caught, throwing ModelException");
            throw new ModelException("err_generic", e3.getMessage(), e3);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
        this.mLog.d("ApiConfigUpdater", "< downloadClientConfigurationFile");
        return config;
    }

    /**
     * Supplies the base URL for the "default" descriptor when the sncconfig.url debug property is
     * absent.
     */
    public final void setServerUrl(String serverUrl) {
        this.mServerUrl = serverUrl;
    }

    /**
     * Has two modes. With true it reads only the carrier file, sets the carrier details, notifies
     * CARRIER and clears the active flag. With false it reads the client config and carriers,
     * applies them with CARRIER_AND_CLIENT, parses the stored descriptor and sets the active flag.
     * Returns whether listeners were notified. The listed exceptions are only logged, so a partial
     * load can leave earlier steps applied.
     */
    private boolean loadCachedConfigs(boolean carriersRequiredOnly) {
        this.mLog.d("ApiConfigUpdater", "> loadCachedConfigs(carriersRequiredOnly=%b)", Boolean.valueOf(carriersRequiredOnly));
        boolean alreadyNotifyChanges = false;
        CustomFileInputStream carriersStream = null;
        CustomFileInputStream configStream = null;
        try {
            Config config = this.mConfigProvider.get();
            if (carrierFileExists()) {
                // The client config is read only in full mode, into the same Config that then
                // receives the carriers.
                if (!carriersRequiredOnly) {
                    configStream = this.mDataStorage.getFileInputStream(this.mDataStorage.getConfigFile());
                    config.loadConfig(configStream);
                    // Closed here and again quietly in the finally block; configStream is reused
                    // below for the SNC file.
                    configStream.close();
                }
                carriersStream = this.mDataStorage.getFileInputStream(this.mDataStorage.getSecondaryConfigFile());
                config.loadCarriers(carriersStream);
                carriersStream.close();
                if (carriersRequiredOnly) {
                    this.mSncConfiguration.setCarrierDetails(config.getCarriers());
                    notifyListeners(ConfigChangedType.CARRIER);
                } else {
                    applyConfig(config, ConfigChangedType.CARRIER_AND_CLIENT);
                }
                alreadyNotifyChanges = true;
            } else if (this.mDataStorage.getSncConfigFile() == null) {
                this.mLog.d("ApiConfigUpdater", "loadCachedConfigs(): Carriers data not found, throwing exception");
                throw new FileNotFoundException();
            }
            if (!carriersRequiredOnly) {
                configStream = this.mDataStorage.getFileInputStream(this.mDataStorage.getSncConfigFile());
                SncConfig sncConfig = new SncConfig(this.mLog);
                // The parse result is not checked here, so a descriptor that fails to parse is
                // still stored.
                sncConfig.parseConfig(configStream);
                configStream.close();
                this.mSncConfiguration.setSncConfig(sncConfig);
            }
            // The stored key is applied again after each reload, on top of whatever was just
            // loaded.
            this.mSncConfiguration.applyStoredKey(this.mSncConfiguration.getStoredKey());
            // The active flag follows the mode, so a carriers-only reload marks the configuration
            // inactive until a full reload runs.
            this.mSncConfiguration.setActive(!carriersRequiredOnly);
        } catch (FileNotFoundException e11) {
            this.mLog.d("ApiConfigUpdater", "loadCachedConfigs()", e11, new Object[0]);
        } catch (StreamCorruptedException e12) {
            this.mLog.d("ApiConfigUpdater", "loadCachedConfigs()", e12, new Object[0]);
        } catch (IOException e13) {
            this.mLog.d("ApiConfigUpdater", "loadCachedConfigs()", e13, new Object[0]);
        } catch (SecurityException e14) {
            this.mLog.d("ApiConfigUpdater", "loadCachedConfigs()", e14, new Object[0]);
        } catch (XmlPullParserException e15) {
            this.mLog.d("ApiConfigUpdater", "loadCachedConfigs()", e15, new Object[0]);
        } finally {
            IOUtils.closeQuietly(configStream);
            IOUtils.closeQuietly(carriersStream);
        }
        this.mLog.d("ApiConfigUpdater", "< loadCachedConfigs() ,alreadyNotifyChanges: %b", Boolean.valueOf(alreadyNotifyChanges));
        return alreadyNotifyChanges;
    }

    /**
     * Checks the secondary config path as it currently resolves, which can change after a storage
     * fallback.
     */
    private boolean carrierFileExists() {
        return this.fileFactory.createFile(this.mDataStorage.getSecondaryConfigFile()).exists();
    }

    /**
     * Applies the config to the shared SncConfiguration before listeners run, so they read the
     * updated values.
     */
    private void applyConfig(Config config, ConfigChangedType configChangedType) {
        this.mSncConfiguration.applyConfig(config);
        notifyListeners(configChangedType);
    }

    /**
     * Callbacks run on the calling thread, one after another in insertion order, while the list's
     * monitor is held.
     */
    private void notifyListeners(ConfigChangedType configChangedType) {
        synchronized (this.mListeners) {
            for (SncConfigurationChangeListener listener : this.mListeners) {
                listener.onConfigChanged(configChangedType);
            }
        }
    }

    /**
     * No duplicate check is made, so a listener added twice is notified twice.
     */
    public final void addListener(SncConfigurationChangeListener sncConfigurationChangeListener) {
        synchronized (this.mListeners) {
            this.mListeners.add(sncConfigurationChangeListener);
        }
    }

    /**
     * Returns the carrier at the stored index. Returns null when the list is null or empty, or
     * when the lookup throws: with 3 carriers, index 3 or -1 ends in the catch and null.
     */
    private CarrierDetails getCarrierDetails() {
        List carrierDetails = this.mSncConfiguration.getCarrierDetails();
        this.mLog.d("ApiConfigUpdater", "getGlobalConfig: carrierList is not null=%b,  carrierList.size=%d, carrierIndex=%d", Boolean.valueOf(carrierDetails != null), Integer.valueOf(carrierDetails != null ? carrierDetails.size() : 0), Integer.valueOf(this.mSncConfiguration.getCarrierIndex()));
        if (carrierDetails != null && carrierDetails.size() > 0) {
            try {
                return (CarrierDetails) carrierDetails.get(this.mSncConfiguration.getCarrierIndex());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
