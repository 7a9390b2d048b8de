/*
 * Registers the Dagger object graph's bindings from SyncDriveModule, each under a type-name string
 * key. The constructor passes ModuleAdapter the module class, the members-injection keys, empty
 * static-injection and include lists, and the module flags. Later, getBindings receives the live
 * module instance and registers one provides adapter per key. Each adapter holds that instance, so
 * looking up the key calls back into the module. Matching is purely by string, so a key that
 * differs by one character from the type an injection point asks for will not match.
 */
package com.bridato.syncdrive.android.ui.application;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;

/**
 * Registers the bindings provided by {@link SyncDriveModule}.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {
    /**
     * Members-injection keys for the activities, receivers, service, dialogs and fragments that
     * the graph may inject into. Each key is "members/" followed by a fully qualified class name.
     * Dagger 1 refuses an inject() call for a class whose key is not listed, so a newly injected
     * component needs an entry here. A renamed class needs its string changed too, because nothing
     * ties these strings to the classes.
     */
    private static final String[] INJECTS = {
            "members/com.bridato.syncdrive.android.ui.application.SyncDriveApplication", "members/com.bridato.syncdrive.android.ui.application.SyncDrive", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.ApplicationUpgradeActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity", "members/com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator", "members/com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacyAndTermsOfService", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctLegalNotice", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTRealSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.CancelRestoreActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTOTGDeviceStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTOTGDeviceStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientAppShortcutActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreEndActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadEndSummaryActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadInProgressActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadStoppedSummaryActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreCompletedActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreInProgressActivity", "members/com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreStoppedSummaryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity", "members/com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherActivityHelp", "members/com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherActivityEnd", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferIntro", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientRealSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity", "members/com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper", "members/com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", "members/com.bridato.syncdrive.android.model.application.TimeChangeReceiver", "members/com.bridato.syncdrive.android.model.permission.PermissionNotificationCancelledReceiver", "members/com.bridato.syncdrive.android.model.util.SdCardMountedReadOnlyReceiver", "members/com.bridato.syncdrive.android.ui.p2p.MCTNetworkService", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog", "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity", "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackQuestionFragment",
            "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment" };

    /**
     * Empty: this module injects static fields into no class.
     */
    private static final Class<?>[] STATIC_INJECTIONS = { };

    /**
     * Empty: no other modules are pulled in, so every dependency of the bindings below and of the
     * INJECTS classes must be bound here or by another module placed in the same graph.
     */
    private static final Class<?>[] INCLUDES = { };

    public SyncDriveModule$$ModuleAdapter() {
        // Arguments follow ModuleAdapter's order: module class, injectable types, static
        // injections, overrides=false, includes, complete=true and library=true. With
        // overrides=false these bindings may not replace others under the same key. With
        // complete=true the graph reports any dependency that no module binds. With library=true
        // bindings that nobody uses are not reported.
        super(SyncDriveModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES,
                true, true);
    }

    /**
     * Called with the module instance when the graph is built, and each call registers one key.
     * Dagger refuses a second adapter under a key already in the group as a duplicate, so a new
     * provider needs a fresh key. The order of the calls does not decide dependency order, because
     * bindings are resolved by key when the graph links them.
     */
    @Override
    public final void getBindings(BindingsGroup map, SyncDriveModule module) {
        // A plain key is the fully qualified name of the requested type with no qualifier, so an
        // injected Context field looks up "android.content.Context". An injection point typed as a
        // subclass or interface of the bound type does not match this key.
        map.contributeProvidesBinding("android.content.Context", new SyncDriveModule$$ModuleAdapter$ProvideContextProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.content.res.AssetManager", new SyncDriveModule$$ModuleAdapter$ProvideAssetManagerProvidesAdapter(
                        module));
        // SyncDrive is bound by type here and also listed in INJECTS. The same class therefore
        // both receives injected members and can be handed to other classes as a dependency.
        map.contributeProvidesBinding("com.bridato.syncdrive.android.ui.application.SyncDrive", new SyncDriveModule$$ModuleAdapter$ProvideSyncDriveProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.ErrorListener", new SyncDriveModule$$ModuleAdapter$ProvideErrorListenerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", new SyncDriveModule$$ModuleAdapter$ProvideNotificationCreatorProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.content.res.Resources", new SyncDriveModule$$ModuleAdapter$ProvideResourcesProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.content.pm.PackageManager", new SyncDriveModule$$ModuleAdapter$ProvidePackageManagerProvidesAdapter(
                        module));
        // Environment, like the other com.minonia keys, names a library type. Consumers receive
        // whatever the module's matching provides method returns for it.
        map.contributeProvidesBinding("com.minonia.storage.util.Environment", new SyncDriveModule$$ModuleAdapter$ProvideEnvironmentProvidesAdapter(
                        module));
        // The key names the app's own model.android.os.TextUtils, not android.text.TextUtils. An
        // injection point typed with the framework class would find no binding.
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.android.os.TextUtils", new SyncDriveModule$$ModuleAdapter$ProvideTextUtilsProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.content.res.Configuration", new SyncDriveModule$$ModuleAdapter$ProvideConfigurationProvidesAdapter(
                        module));
        // ConnectivityManager, TelephonyManager, WifiManager and NotificationManager are each
        // bound under their framework class name, so consumers receive these services by type.
        map.contributeProvidesBinding("android.net.ConnectivityManager", new SyncDriveModule$$ModuleAdapter$ProvideConnectivityManagerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.telephony.TelephonyManager", new SyncDriveModule$$ModuleAdapter$ProvideTelephonyManagerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.net.wifi.WifiManager", new SyncDriveModule$$ModuleAdapter$ProvideWifiManagerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.app.NotificationManager", new SyncDriveModule$$ModuleAdapter$ProvideNotificationManagerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("android.content.ContentResolver", new SyncDriveModule$$ModuleAdapter$ProvideContentResolverProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.util.Log", new SyncDriveModule$$ModuleAdapter$ProvideLogProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.dc.DataCollectionWrapper", new SyncDriveModule$$ModuleAdapter$ProvideDataCollectionWrapperProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.preferences.PreferencesEndPoint", new SyncDriveModule$$ModuleAdapter$ProvidePreferencesEndPointProvidesAdapter(
                        module));
        // AuthenticationStorage has its own key, separate from AuthenticationHelper further down.
        // SyncDriveModuleAuthenticationHelper takes an AuthenticationStorage in its constructor.
        map.contributeProvidesBinding("com.minonia.auth.AuthenticationStorage", new SyncDriveModule$$ModuleAdapter$ProvideAuthenticationStorageProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.configuration.DeviceProperties", new SyncDriveModule$$ModuleAdapter$ProvideDevicePropertiesProvidesAdapter(
                        module));
        // A qualified key has the form "@javax.inject.Named(value=name)/type". A consumer must
        // declare @Named("applicationDebugFile") String to match it. An unqualified String, or a
        // different name, finds nothing.
        map.contributeProvidesBinding("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", new SyncDriveModule$$ModuleAdapter$ProvideApplicationDebugFileProvidesAdapter(
                        module));
        map.contributeProvidesBinding("@javax.inject.Named(value=applicationLabel)/java.lang.String", new SyncDriveModule$$ModuleAdapter$ProvideApplicationLabelProvidesAdapter(
                        module));
        // The key uses java.lang.Boolean because Dagger 1 boxes primitive types in keys. A
        // @Named("refreshAuthEnabled") boolean injection point therefore resolves here as well.
        map.contributeProvidesBinding("@javax.inject.Named(value=refreshAuthEnabled)/java.lang.Boolean", new SyncDriveModule$$ModuleAdapter$ProvideRefreshAuthEnabledProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.android.transport.http.HttpRequest", new SyncDriveModule$$ModuleAdapter$ProvideHttpRequestProvidesAdapter(
                        module));
        // SyncDriveModuleClientConfiguration extends this type but is abstract, so any object
        // bound here is an instance of some concrete class.
        map.contributeProvidesBinding("com.minonia.android.transport.http.ClientConfiguration", new SyncDriveModule$$ModuleAdapter$ProvideClientConfigurationProvidesAdapter(
                        module));
        // SyncDriveModuleAuthenticationHelper implements this interface and can be bound here as
        // an AuthenticationHelper.
        map.contributeProvidesBinding("com.minonia.android.auth.AuthenticationHelper", new SyncDriveModule$$ModuleAdapter$ProvideAuthenticationHelperProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.android.transport.http.HttpRequestHelper", new SyncDriveModule$$ModuleAdapter$ProvideHttpRequestHelperProvidesAdapter(
                        module));
        // SyncDriveModuleNetworkStatusProvider implements NetworkStatusProvider and can be bound
        // here as one.
        map.contributeProvidesBinding("com.minonia.android.transport.NetworkStatusProvider", new SyncDriveModule$$ModuleAdapter$ProvideNetworkStatusProviderProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.android.transport.http.ConnectionClientFactory", new SyncDriveModule$$ModuleAdapter$ProvideConnectionClientFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.ToastFactory", new SyncDriveModule$$ModuleAdapter$ProvideToastFactoryProvidesAdapter(
                        module));
        // Each storage factory has its own key, so code that opens files or streams receives the
        // factory by type and never builds one itself.
        map.contributeProvidesBinding("com.minonia.storage.factory.FileFactory", new SyncDriveModule$$ModuleAdapter$ProvideFileFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.factory.StatFsFactory", new SyncDriveModule$$ModuleAdapter$ProvideStatFsFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.factory.FileInputStreamFactory", new SyncDriveModule$$ModuleAdapter$ProvideFileInputStreamFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.factory.FileOutputStreamFactory", new SyncDriveModule$$ModuleAdapter$ProvideFileOutputStreamFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.factory.CustomFileInputStreamFactory", new SyncDriveModule$$ModuleAdapter$ProvideCustomFileInputStreamFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.factory.ObjectOutputStreamFactory", new SyncDriveModule$$ModuleAdapter$ProvideObjectOutputStreamFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.factory.ObjectInputStreamFactory", new SyncDriveModule$$ModuleAdapter$ProvideObjectInputStreamFactoryProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator", new SyncDriveModule$$ModuleAdapter$ProvideNetworkValidatorProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.mct.sdk.net.wifi.RoutersList", new SyncDriveModule$$ModuleAdapter$ProvideRoutersListProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.mct.sdk.net.wifi.AutoConnectionHandler", new SyncDriveModule$$ModuleAdapter$ProvideAutoConnectionHandlerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.configs.Config", new SyncDriveModule$$ModuleAdapter$ProvideConfigProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.io.StreamInputCollection", new SyncDriveModule$$ModuleAdapter$ProvideStreamInputCollectionProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.io.StreamOutputCollection", new SyncDriveModule$$ModuleAdapter$ProvideStreamOutputCollectionProvidesAdapter(
                        module));
        // Storage, HandsetStorageHandler and DataStorage are three separate keys. A consumer
        // asking for one never receives the object bound under another, even if one type extends
        // another.
        map.contributeProvidesBinding("com.minonia.storage.Storage", new SyncDriveModule$$ModuleAdapter$ProvideStorageProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.HandsetStorageHandler", new SyncDriveModule$$ModuleAdapter$ProvideHandsetStorageHandlerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.storage.DataStorage", new SyncDriveModule$$ModuleAdapter$ProvideDataStorageProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.mct.sdk.interfaces.MobileContentTransfer", new SyncDriveModule$$ModuleAdapter$ProvideMobileContentTransferProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", new SyncDriveModule$$ModuleAdapter$ProvideDefaultMessagingAppUtilsProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.minonia.android.instrumentation.InstrumentationManager", new SyncDriveModule$$ModuleAdapter$ProvideInstrumentationManagerProvidesAdapter(
                        module));
        // The permission keys name the app's own ContextCompat and ActivityCompat in
        // model.permission, not the support-library classes with the same simple names. Imports at
        // injection points must therefore match these packages.
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", new SyncDriveModule$$ModuleAdapter$ProvidesPermissionManagerProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.ContextCompat", new SyncDriveModule$$ModuleAdapter$ProvidesContextCompatProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.ActivityCompat", new SyncDriveModule$$ModuleAdapter$ProvidesActivityCompatProvidesAdapter(
                        module));
        map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", new SyncDriveModule$$ModuleAdapter$ProvidesPermissionRequestFactoryProvidesAdapter(
                        module));
        // Like refreshAuthEnabled, this key is boxed (java.lang.Integer), so both int and Integer
        // injection points qualified with @Named("targetSdkVersion") resolve here.
        map.contributeProvidesBinding("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", new SyncDriveModule$$ModuleAdapter$ProvidesTargetSdkVersionProvidesAdapter(
                        module));
        // PermissionsDenyDialog is both listed in INJECTS and provided here. The members key only
        // allows inject() on an instance that already exists, while this key lets other classes
        // receive one by type.
        map.contributeProvidesBinding("com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", new SyncDriveModule$$ModuleAdapter$ProvidePermissionsDenyDialogProvidesAdapter(
                        module));
    }
}
