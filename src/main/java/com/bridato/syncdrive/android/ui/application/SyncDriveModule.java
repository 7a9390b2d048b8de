/*
 * Supplies the object graph with Android system services, storage and stream factories, HTTP
 * transport, permission helpers and resource-backed settings for the activities, receivers,
 * services and fragments listed in injects. Two objects handed to the constructor are the roots:
 * the Application yields Context, Resources, assets, package and system services, and the
 * SyncDrive instance is returned for the SyncDrive, ErrorListener and NotificationCreator bindings
 * alike. Other providers declare their inputs as parameters, so the graph resolves chains such as
 * AuthenticationStorage, AuthenticationHelper, HttpRequestHelper, ConnectionClientFactory and
 * HttpRequest in dependency order rather than in source order. Every provider except Config,
 * targetSdkVersion and PermissionsDenyDialog is Singleton and builds its value once per graph;
 * those three run again on each request.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.android.os.TextUtils;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl;
import com.bridato.syncdrive.android.model.permission.ActivityCompat;
import com.bridato.syncdrive.android.model.permission.ContextCompat;
import com.bridato.syncdrive.android.model.permission.HandlerFactory;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionNotificationCancelledReceiver;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.util.SdCardMountedReadOnlyReceiver;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.ToastFactoryImpl;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreEndActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadEndSummaryActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadInProgressActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreCompletedActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreInProgressActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackQuestionFragment;
import com.bridato.syncdrive.android.ui.gui.activities.ApplicationUpgradeActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.MCTNetworkService;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOTGDeviceStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTRealSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.CancelRestoreActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientAppShortcutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientRealSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTOTGDeviceStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctLegalNotice;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacyAndTermsOfService;
import com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherActivityEnd;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherActivityHelp;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;
import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.android.transport.http.ClientConfiguration;
import com.minonia.android.transport.http.ConnectionClientFactory;
import com.minonia.android.transport.http.ConnectionClientFactoryImpl;
import com.minonia.android.transport.http.HttpRequest;
import com.minonia.android.transport.http.HttpRequestHelper;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.configs.Config;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.dc.DataCollectionWrapperImpl;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageHandler;
import com.minonia.storage.Storage;
import com.minonia.storage.configuration.DeviceProperties;
import com.minonia.storage.configuration.DevicePropertiesImpl;
import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileInputStreamFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.factory.impl.CustomFileInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.FileFactoryImpl;
import com.minonia.storage.factory.impl.FileInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.factory.impl.ObjectInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.ObjectOutputStreamFactoryImpl;
import com.minonia.storage.factory.impl.StatFsFactoryImpl;
import com.minonia.storage.io.StreamInputCollection;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.storage.preferences.PreferencesEndPointImpl;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/** Module which provides all required dependencies about android System */
@dagger.Module(library = true, injects = { SyncDriveApplication.class, SyncDrive.class,
        MctSplashStartupActivity.class, MainActivity.class, WarningActivity.class, WarningResultActivity.class,
        ApplicationUpgradeActivity.class, SetDefaultMessagingAppQuestionActivity.class, MobileContentTransferIntro.class,
        ContentTransferServerPinActivity.class, QRCodeGenerator.class, QRCodeGeneratorWifiDirect.class,
        ContentTransferServerTransferActivity.class, ContentOTGTransferServerTransferActivity.class,
        StartOTGTransferActivity.class, ContentTransferServerEnd.class, ClientPinEntryActivity.class,
        ClientDynamicInventorySelectionActivity.class, ClientInProgressActivity.class,
        ClientTransferSummaryActivity.class, ClientTransferStoppedSummaryActivity.class, ClientExitActivity.class,
        MCTQRCodeScanning.class, MCTQRCodeScanningWifiDirect.class, ServerIpAndPortDisplayActivity.class,
        ClientIpAndPortEntryActivity.class, MctAboutActivity.class, MctPrivacyAndTermsOfService.class,
        MctLegalNotice.class, MctWiFiOptionsActivity.class, MctStartupActivity.class, ATTSplashStartupActivity.class,
        ATTRealSplashStartupActivity.class, MCTGenericSplashStartupActivity.class,
        MCTRealGenericSplashStartupActivity.class, ATTOverviewTransferActivity.class, MctMdnEntryActivity.class,
        CancelRestoreActivity.class, MCTOTGDeviceStartupActivity.class, ATTOTGDeviceStartupActivity.class,
        ClientAppShortcutActivity.class, MCTUserConsentActivity.class, MCTFileSharingActivity.class,
        ContentRestoreActivity.class, ContentRestoreEndActivity.class, ContentUploadActivity.class,
        ContentUploadEndSummaryActivity.class, ContentUploadInProgressActivity.class,
        ContentUploadStoppedSummaryActivity.class, RestoreCompletedActivity.class, RestoreInProgressActivity.class,
        RestoreStoppedSummaryActivity.class, ServerTransferStoppedActivity.class, MctVoucherEntryActivity.class,
        MctVoucherActivityHelp.class, MctVoucherActivityEnd.class, ClientContentTransferIntro.class,
        ClientSplashStartupActivity.class, ClientRealSplashStartupActivity.class, PermissionActivity.class, MarshmallowPermissionHelper.class, PermissionsDenyDialog.class,
        TimeChangeReceiver.class, PermissionNotificationCancelledReceiver.class, SdCardMountedReadOnlyReceiver.class,
        MCTNetworkService.class, CustomAlertDialog.class, InAppFeedbackActivity.class,
        InAppFeedbackQuestionFragment.class, InAppFeedbackCommentsFragment.class})
public class SyncDriveModule {
    // Source of Context, Resources, assets, PackageManager, ContentResolver, string resources and
    // system services; each of those providers reads it when the graph first asks for the binding.
    private final Application mApplication;
    // One object served under three bindings, so SyncDrive, ErrorListener and NotificationCreator
    // injections all reach the same instance and share its state.
    private final SyncDrive mSyncDrive;

    /**
     * @param application The Application application.
     * @param syncDrive The SyncDrive instance.
     */
    public SyncDriveModule(Application application, SyncDrive syncDrive) {
        super();
        // Both arguments are stored as given and only dereferenced later by the providers, so they
        // must be non-null before the graph resolves any binding that reads them.
        this.mApplication = application;
        this.mSyncDrive = syncDrive;
    }

    /** Provides SyncDrive */

    @Provides
    @Singleton
    SyncDrive provideSyncDrive() {
        // Returns the constructor argument itself; no new SyncDrive is ever created by the graph.
        return mSyncDrive;
    }

    /** Provides Context */

    @Provides
    @Singleton
    Context provideContext() {
        // The Application serves as the Context binding, so every injected Context is
        // application-scoped and never an Activity.
        return mApplication;
    }

    /** Provides ErrorListener */

    @Provides
    @Singleton
    ErrorListener provideErrorListener() {
        // Compiles only because SyncDrive is an ErrorListener; the listener and the SyncDrive
        // binding are the same object.
        return mSyncDrive;
    }

    /** Provides NotificationCreator */

    @Provides
    @Singleton
    NotificationCreator provideNotificationCreator() {
        // Same object again, viewed through its NotificationCreator type.
        return mSyncDrive;
    }

    /** Provides AssetManager */

    @Provides
    @Singleton
    AssetManager provideAssetManager() {
        return mApplication.getAssets();
    }

    /** Provides Resources */

    @Provides
    @Singleton
    Resources provideResources() {
        // This single Resources instance also feeds Configuration, the resource flags, RoutersList
        // and PermissionRequestFactory through their parameters.
        return mApplication.getResources();
    }

    /** Provides PackageManager */

    @Provides
    @Singleton
    PackageManager providePackageManager() {
        return mApplication.getPackageManager();
    }

    /** Provides Environment */

    @Provides
    @Singleton
    Environment provideEnvironment() {
        // Built directly rather than obtained from the Application; DeviceProperties and
        // HandsetStorageHandler receive this same instance.
        return new Environment();
    }

    /** Provides TextUtils */

    @Provides
    @Singleton
    TextUtils provideTextUtils() {
        return new TextUtils();
    }

    /** Provides Configuration */

    @Provides
    @Singleton
    Configuration provideConfiguration(Resources resources) {
        // Taken from the Resources binding rather than from mApplication, so it comes from the
        // same Resources every other consumer sees.
        return resources.getConfiguration();
    }

    /** Provides ConnectivityManager */

    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // getSystemService returns Object; each of these casts holds only because the service name
        // passed matches the target type, as CONNECTIVITY_SERVICE does for ConnectivityManager.
        return (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Provides TelephonyManager */

    @Provides
    @Singleton
    TelephonyManager provideTelephonyManager() {
        return (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Provides WifiManager */

    @Provides
    @Singleton
    WifiManager provideWifiManager() {
        return (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
    }

    /** Provides NotificationManager */

    @Provides
    @Singleton
    NotificationManager provideNotificationManager() {
        return (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Provides ContentResolver */

    @Provides
    @Singleton
    ContentResolver provideContentResolver() {
        return mApplication.getContentResolver();
    }

    /** Provides Log */

    @Provides
    @Singleton
    Log provideLog() {
        // LogImpl is the one Log handed to every consumer in the graph, including the HTTP,
        // storage and permission classes.
        return new LogImpl();
    }

    /** Provides DataCollectionWrapper */

    @Provides
    @Singleton
    DataCollectionWrapper provideDataCollectionWrapper(DataCollectionWrapperImpl dataCollectionWrapper) {
        // Binds the interface to the implementation the graph builds itself; because this binding
        // is Singleton, every DataCollectionWrapper injection gets the instance obtained on the
        // first call.
        return dataCollectionWrapper;
    }

    /** Provides PreferencesEndPoint */

    @Provides
    @Singleton
    PreferencesEndPoint providePreferencesEndPoint(Context context,
            @Named("applicationLabel") String applicationLabel) {
        // The preferences store is built with the applicationLabel string from
        // provideApplicationLabel, resolved through the graph rather than read here.
        return new PreferencesEndPointImpl(context, applicationLabel);
    }

    /** Provides AuthenticationStorage */

    @Provides
    @Singleton
    AuthenticationStorage provideAuthenticationStorage(Context context, Log log,
            @Named("refreshAuthEnabled") boolean refreshAuthEnabled) {
        // The refresh flag arrives from provideRefreshAuthEnabled; this storage must be built
        // before AuthenticationHelper and therefore before any HTTP client.
        return new AuthenticationStorage(context, log, refreshAuthEnabled);
    }

    /** Provides DeviceProperties */

    @Provides
    @Singleton
    DeviceProperties provideDeviceProperties(Context context, Log log, Environment environment,
            StatFsFactory statFsFactory, Configuration configuration, Resources resources) {
        // Only the screenLayout int and one resource boolean are passed, not the Configuration or
        // Resources themselves, so DevicePropertiesImpl receives those values as read when this
        // singleton was first built.
        return new DevicePropertiesImpl(context, log, environment, statFsFactory, configuration.screenLayout,
                resources.getBoolean(R.bool.az));
    }

    /** Provides String associated to name "applicationDebugFile" */

    @Provides
    @Named("applicationDebugFile")
    @Singleton
    String provideApplicationDebugFile() {
        // Looked up on the Application; as a Singleton the first lookup is reused for every later
        // injection of this name.
        return mApplication.getString(R.string.d);
    }

    /** Provides String associated to name "applicationLabel" */

    @Provides
    @Named("applicationLabel")
    @Singleton
    String provideApplicationLabel() {
        // Same lookup pattern as the debug file name; this string is also what PreferencesEndPoint
        // is constructed with.
        return mApplication.getString(R.string.e);
    }

    /** Provides boolean associated to name "refreshAuthEnabled" */

    @Provides
    @Named("refreshAuthEnabled")
    @Singleton
    boolean provideRefreshAuthEnabled(Resources resources) {
        // Read through the shared Resources binding; AuthenticationStorage is its consumer here.
        return resources.getBoolean(R.bool.aw);
    }

    /** Provides HttpRequest */

    @Provides
    @Singleton
    HttpRequest provideHttpRequest(Log log, ConnectionClientFactory connectionClientFactory,
            ClientConfiguration clientConfiguration, NetworkStatusProvider networkStatusProvider,
            AuthenticationHelper authenticationHelper, DebugProperties debugProperties) {
        // Asks the factory for its client once while building this singleton, so every HttpRequest
        // consumer uses that one client; the gzip flag comes from DebugProperties and is false
        // when the key is absent, while the remaining arguments are literals fixed here.
        return new HttpRequest(log, connectionClientFactory.getConnectionClient(), networkStatusProvider,
                clientConfiguration, authenticationHelper, true,
                debugProperties.getBooleanProperty("disable.gzip", false),
                443, 30000, 1000, 7, "X-Vault-Response-Transformation");
    }

    /** Provides ClientConfiguration */

    @Provides
    @Singleton
    ClientConfiguration provideClientConfiguration(Log log, final Client client) {
        // The anonymous subclass fixes every transport setting from Constants.Http; the provisioning
        // address and the client headers (SyncDriveModuleClientConfiguration) come from the Client.
        return new SyncDriveModuleClientConfiguration(this, client, log) {

            @Override
            public int getTos() {
                return Constants.Http.TOS;
            }

            @Override
            public int getTrafficClass() {
                return Constants.Http.TRAFFICKS_CLASS;
            }

            @Override
            public String getProvisioningServerAddress() {
                // Read from Client on every call rather than once at construction, so the value
                // follows whatever address Client holds at that moment; Client must not return
                // null, since startsWith would then throw.
                String provisioningServerAddress = client.getProvisioningAddress();
                // Adds the HTTPS prefix only when it is missing: an address given as host becomes
                // the prefix followed by host, and one that already starts with the prefix is
                // returned unchanged, so the prefix is never doubled.
                return (provisioningServerAddress.startsWith(Constants.HttpsPrefix.HTTPS)) ? provisioningServerAddress
                        : Constants.HttpsPrefix.HTTPS + provisioningServerAddress;
            }

            @Override
            public int getProvisionningPort() {
                // Constant as well, independent of the provisioning address Client supplies.
                return Constants.Http.PROV_PORT;
            }

            @Override
            public int getTimeout() {
                return Constants.Http.TIMEOUT;
            }

            @Override
            public int getMinRetryInterval() {
                return Constants.Http.MIN_RETRY_INTERVAL;
            }

            @Override
            public int getMaxRetryInterval() {
                return Constants.Http.MAX_RETRY_INTERVAL;
            }

            @Override
            public String getHeaderTransformation() {
                return Constants.Http.HEADER_TRANSFORMATION;
            }
        };
    }

    /** Provides AuthenticationHelper */

    @Provides
    @Singleton
    AuthenticationHelper provideAuthenticationHelper(final AuthenticationStorage authenticationStorage) {
        // The helper receives the module along with the storage; HttpRequest uses this singleton
        // directly, and ConnectionClientFactory reaches it through HttpRequestHelper.
        return new SyncDriveModuleAuthenticationHelper(this, authenticationStorage);
    }

    /** Provides HttpRequestHelper */

    @Provides
    @Singleton
    HttpRequestHelper provideHttpRequestHelper(Log log, AuthenticationHelper authenticationHelper) {
        // Built from the shared AuthenticationHelper, and in turn required by
        // ConnectionClientFactory.
        return new HttpRequestHelper(log, authenticationHelper);
    }

    /** Provides NetworkStatusProvider */

    @Provides
    @Singleton
    NetworkStatusProvider provideNetworkStatusProvider(final WifiStatusProvider wifiStatusProvider) {
        // Delegates to WifiStatusProvider on every call instead of caching, so results follow the
        // current network state.
        return new SyncDriveModuleNetworkStatusProvider(this, wifiStatusProvider);
    }

    /** Provides ConnectionClientFactory */

    @Provides
    @Singleton
    ConnectionClientFactory provideConnectionClientFactory(Log log, NetworkStatusProvider networkStatusProvider,
            HttpRequestHelper httpRequestHelper, DebugProperties debugProperties) {
        // Shares the NetworkStatusProvider singleton with HttpRequest, which asks this factory for
        // its connection client; the DebugProperties flag falls back to false when the key is
        // unset, and the last argument is a fixed literal.
        return new ConnectionClientFactoryImpl(log, networkStatusProvider, httpRequestHelper,
                debugProperties.getBooleanProperty("trust.all.certificates", false), 30000);
    }

    /** Provides ToastFactory */

    @Provides
    @Singleton
    ToastFactory provideToastFactory(ToastFactoryImpl toastFactory) {
        // Binds the interface to the implementation the graph constructs, so all ToastFactory
        // consumers share the instance obtained first.
        return toastFactory;
    }

    /** Provides FileFactory */

    @Provides
    @Singleton
    FileFactory provideFileFactory() {
        // DataStorage and HandsetStorageHandler receive this same FileFactory.
        return new FileFactoryImpl();
    }

    /** Provides StatFsFactory */

    @Provides
    @Singleton
    StatFsFactory provideStatFsFactory() {
        // Shared by DeviceProperties and DataStorage, so both see the same StatFsFactory.
        return new StatFsFactoryImpl();
    }

    /** Provides FileInputStreamFactory */

    @Provides
    @Singleton
    FileInputStreamFactory provideFileInputStreamFactory() {
        // Unlike the custom input factory below, this one is built without a
        // StreamInputCollection.
        return new FileInputStreamFactoryImpl();
    }

    /** Provides FileOutputStreamFactory */

    @Provides
    @Singleton
    FileOutputStreamFactory provideFileOutputStreamFactory(StreamOutputCollection outputCollection) {
        // File and object output factories both take the same StreamOutputCollection singleton, so
        // they hold one shared collection instance.
        return new FileOutputStreamFactoryImpl(outputCollection);
    }

    /** Provides CustomFileInputStreamFactory */

    @Provides
    @Singleton
    CustomFileInputStreamFactory provideCustomFileInputStreamFactory(StreamInputCollection inputCollection) {
        // Paired with the object input factory below, both using the one StreamInputCollection
        // instance of the graph.
        return new CustomFileInputStreamFactoryImpl(inputCollection);
    }

    /** Provides ObjectOutputStreamFactory */

    @Provides
    @Singleton
    ObjectOutputStreamFactory provideObjectOutputStreamFactory(StreamOutputCollection outputCollection) {
        return new ObjectOutputStreamFactoryImpl(outputCollection);
    }

    /** Provides ObjectInputStreamFactory */

    @Provides
    @Singleton
    ObjectInputStreamFactory provideObjectInputStreamFactory(StreamInputCollection inputCollection) {
        return new ObjectInputStreamFactoryImpl(inputCollection);
    }


    /** Provides StreamInputCollection */

    @Provides
    @Singleton
    StreamInputCollection provideStreamInputCollection() {
        // Created empty once per graph and handed to both input stream factories.
        return new StreamInputCollection();
    }

    /** Provides StreamOutputCollection */

    @Provides
    @Singleton
    StreamOutputCollection provideStreamOutputCollection() {
        // Created empty once per graph and handed to both output stream factories.
        return new StreamOutputCollection();
    }

    /** Provides NetworkValidator */

    @Provides
    @Singleton
    NetworkValidator provideNetworkValidator(NetworkValidatorImpl networkValidatorImpl) {
        // Binds the interface to the graph-built NetworkValidatorImpl, so every NetworkValidator
        // injection receives the same object.
        return networkValidatorImpl;
    }

    /** Provides RoutersList */

    @Provides
    @Singleton
    RoutersList provideRoutersList(Resources resources) {
        // Three string arrays are read from resources and passed by position, so reordering them
        // changes which array lands in each RoutersList constructor parameter.
        return new RoutersList(resources.getTextArray(R.array.g), resources.getTextArray(R.array.h),
                resources.getTextArray(R.array.i));
    }

    /** Provides AutoConnectionHandler */

    @Provides
    @Singleton
    AutoConnectionHandler provideAutoConnectionHandler(Context context, Log log, RoutersList routersList,
            WifiManager wifiManager, ConnectivityManager connectivityManager) {
        // Combines the router lists with the same WifiManager and ConnectivityManager singletons
        // that other injections receive.
        return new AutoConnectionHandler(context, log, routersList, wifiManager, connectivityManager);
    }

    /** Provides Config */

    @Provides()
    Config provideConfig(Log log, DebugProperties debugProperties) {
        // Without @Singleton, every injection of Config constructs a new one from the same fixed
        // literal arguments.
        return new Config(log, "client_credentials", 168L, 20480L);
    }

    /** Provides Storage */

    @Provides
    @Singleton
    Storage provideStorage(Log log, HandsetStorageHandler handsetStorageHandler) {
        // Depends on HandsetStorageHandler, which the graph builds first regardless of the order
        // these methods appear in.
        return new Storage(log, handsetStorageHandler);
    }

    /** Provides HandsetStorageHandler */

    @Provides
    @Singleton
    HandsetStorageHandler provideHandsetStorageHandler(Log log, Context context, Resources resources,
            FileFactory fileFactory, Environment environment) {
        // One resource boolean is read while building this singleton and passed in as a plain
        // value.
        return new HandsetStorageHandler(log, context, resources.getBoolean(R.bool.d), fileFactory, environment);
    }

    /** Provides DataStorage */

    @Provides
    @Singleton
    DataStorage provideDataStorage(Log log, Storage storage, StatFsFactory statFsFactory, FileFactory fileFactory,
            FileOutputStreamFactory fileOutputStreamFactory, CustomFileInputStreamFactory customFileInputStreamFactory,
            Context context) {
        // Shares the Storage, FileFactory, StatFsFactory and stream factory singletons; the three
        // trailing strings are fixed names handed to DataStorage.
        return new DataStorage(log, context, storage, statFsFactory, fileFactory, fileOutputStreamFactory,
                customFileInputStreamFactory, "clientconfig", "carrier", "sncconfig");
    }

    /** Provides MobileContentTransfer */

    @Provides
    @Singleton
    MobileContentTransfer provideMobileContentTransfer() {
        // Obtained through Mct.getInstance instead of a constructor; the graph keeps the result of
        // its first call for all later injections.
        return Mct.getInstance();
    }

    /** Provides DefaultMessagingAppUtils */

    @Provides
    @Singleton
    DefaultMessagingAppUtils provideDefaultMessagingAppUtils(Context context, Log log, PackageManager packageManager) {
        // Uses the PackageManager binding taken from the Application, alongside the shared Context
        // and Log.
        return new DefaultMessagingAppUtils(context, log, packageManager);
    }

    /** Provides InstrumentationManager */

    @Provides
    @Singleton
    InstrumentationManager provideInstrumentationManager() {
        return new InstrumentationManager();
    }

    /** Provides PermissionManager */

    @Provides
    @Singleton
    PermissionManager providesPermissionManager(PermissionRequestFactory permissionRequestFactory, ContextCompat contextCompat, ActivityCompat activityCompat,
                                                HandlerFactory handlerFactory, Log log, Context context, NotificationManager notificationManager) {
        // Collects the compat wrappers, request factory, handler factory and NotificationManager;
        // the ActivityCompat it receives already reflects the target SDK check below.
        return new PermissionManager(permissionRequestFactory, contextCompat, activityCompat, handlerFactory, log, context, notificationManager);
    }

    /** Provides ContextCompat */
    @Provides
    @Singleton
    ContextCompat providesContextCompat() {
        return new ContextCompat();
    }

    /** Provides ActivityCompat */
    @Provides
    @Singleton
    ActivityCompat providesActivityCompat(@Named("targetSdkVersion") int appBuildVersion) {
        // True only when the app targets Android M (API 23) or later: a targetSdkVersion of 23 or
        // 28 gives true, 22 gives false, and the -1 fallback also gives false.
        return new ActivityCompat(appBuildVersion >= Build.VERSION_CODES.M);
    }

    /** Provides PermissionRequestFactory */
    @Provides
    @Singleton
    PermissionRequestFactory providesPermissionRequestFactory(Resources resources) {
        // Builds permission requests from the shared Resources instance.
        return new PermissionRequestFactory(resources);
    }

    /** Provides int associated to name "targetSdkVersion" */
    @Provides
    @Named("targetSdkVersion")
    int providesTargetSdkVersion(Context context) {
        try {
            // Not Singleton, so each request for this int queries PackageManager again for this
            // package's ApplicationInfo with no flags.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // falls through to -1 when the package info is unavailable
        }
        // Reached only after NameNotFoundException; -1 is below every SDK level, so
        // providesActivityCompat treats that case as pre-M.
        return -1;
    }

    /** Provides PermissionsDenyDialog */
    @Provides
    PermissionsDenyDialog providePermissionsDenyDialog() {
        // Not Singleton: each injection creates a fresh dialog, so no dialog instance is shared
        // between screens.
        return new PermissionsDenyDialog();
    }
}
