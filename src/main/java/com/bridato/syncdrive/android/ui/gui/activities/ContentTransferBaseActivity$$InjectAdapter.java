/*
 * Field injection for ContentTransferBaseActivity on the Dagger 1 runtime, with no constructor
 * injection. The linker first calls attach, which looks up one binding per injected field by its
 * fully qualified key string. It then calls getDependencies so those bindings are linked before
 * use. injectMembers copies each resolved value into the activity's fields and then hands the same
 * object to RootActivity's members binding, so the superclass fields are filled too. The binding
 * fields are null until attach runs, so getDependencies and injectMembers must not be called
 * before it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.storage.preferences.PreferencesEndPoint;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Only injects members of an existing activity, since Android creates activities itself. It never
 * constructs instances.
 */
public final class ContentTransferBaseActivity$$InjectAdapter
  extends Binding<ContentTransferBaseActivity>
{
  /**
   * Each field below holds the linker's binding for one injected field of the activity. It is
   * assigned in attach and read in injectMembers.
   */
  private Binding<AutoConnectionHandler> autoConnectionHandlerBinding;
  private Binding<ConnectivityManager> connectivityManagerBinding;
  private Binding<DataCollectionWrapper> dataCollectionWrapperBinding;
  private Binding<DialogFactory> dialogFactoryBinding;
  private Binding<NetworkValidator> networkValidatorBinding;
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<RoutersList> routersListBinding;
  private Binding<RootActivity> rootActivityBinding;
  private Binding<MobileContentTransferUtils> mobileContentTransferUtilsBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<TelephonyManager> telephonyManagerBinding;
  private Binding<TelephonyState> telephonyStateBinding;
  private Binding<UncaughtExceptionHelper> uncaughtExceptionHelperBinding;
  private Binding<MobileContentTransfer> mobileContentTransferBinding;
  private Binding<SyncDrive> syncDriveBinding;
  private Binding<WifiManager> wifiManagerBinding;
  private Binding<WifiStatusProvider> wifiStatusProviderBinding;

  public ContentTransferBaseActivity$$InjectAdapter()
  {
    // A null provide key with a "members/" key registers this binding only for member injection,
    // so it cannot supply new ContentTransferBaseActivity instances. The false argument marks it
    // as not a singleton, and the class is passed as the requester for error reporting.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", false, ContentTransferBaseActivity.class);
  }

  @Override
  public void attach(Linker paramLinker)
  {
    // Bindings are requested by class-name string, not by type. If a dependency class is renamed
    // or moved, the matching key here must change with it, or linking fails for this activity.
    this.autoConnectionHandlerBinding = (Binding<AutoConnectionHandler>) paramLinker.requestBinding("com.minonia.mct.sdk.net.wifi.AutoConnectionHandler", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.mobileContentTransferUtilsBinding = (Binding<MobileContentTransferUtils>) paramLinker.requestBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.dataCollectionWrapperBinding = (Binding<DataCollectionWrapper>) paramLinker.requestBinding("com.minonia.dc.DataCollectionWrapper", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.wifiManagerBinding = (Binding<WifiManager>) paramLinker.requestBinding("android.net.wifi.WifiManager", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.telephonyManagerBinding = (Binding<TelephonyManager>) paramLinker.requestBinding("android.telephony.TelephonyManager", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.telephonyStateBinding = (Binding<TelephonyState>) paramLinker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.TelephonyState", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.preferencesEndPointBinding = (Binding<PreferencesEndPoint>) paramLinker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.networkValidatorBinding = (Binding<NetworkValidator>) paramLinker.requestBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.connectivityManagerBinding = (Binding<ConnectivityManager>) paramLinker.requestBinding("android.net.ConnectivityManager", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.authenticationStorageBinding = (Binding<AuthenticationStorage>) paramLinker.requestBinding("com.minonia.auth.AuthenticationStorage", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.uncaughtExceptionHelperBinding = (Binding<UncaughtExceptionHelper>) paramLinker.requestBinding("com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.mobileContentTransferBinding = (Binding<MobileContentTransfer>) paramLinker.requestBinding("com.minonia.mct.sdk.interfaces.MobileContentTransfer", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.syncDriveBinding = (Binding<SyncDrive>) paramLinker.requestBinding("com.bridato.syncdrive.android.ui.application.SyncDrive", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.wifiStatusProviderBinding = (Binding<WifiStatusProvider>) paramLinker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.routersListBinding = (Binding<RoutersList>) paramLinker.requestBinding("com.minonia.mct.sdk.net.wifi.RoutersList", ContentTransferBaseActivity.class, getClass().getClassLoader());
    this.dialogFactoryBinding = (Binding<DialogFactory>) paramLinker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ContentTransferBaseActivity.class, getClass().getClassLoader());
    // The superclass is requested through its "members/" key, because only RootActivity's fields
    // are needed, not an instance of it. The two trailing flags relax the linker's checks so that
    // a superclass with no injectable fields of its own still links.
    this.rootActivityBinding = (Binding<RootActivity>) paramLinker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.RootActivity", ContentTransferBaseActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * The first set is for bindings needed to construct an instance and stays empty, because no
   * constructor injection happens. Every dependency goes into the second set, which holds bindings
   * used only for member injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> paramSet1, Set<Binding<?>> paramSet2)
  {
    paramSet2.add(this.autoConnectionHandlerBinding);
    paramSet2.add(this.mobileContentTransferUtilsBinding);
    paramSet2.add(this.dataCollectionWrapperBinding);
    paramSet2.add(this.wifiManagerBinding);
    paramSet2.add(this.telephonyManagerBinding);
    paramSet2.add(this.telephonyStateBinding);
    paramSet2.add(this.preferencesEndPointBinding);
    paramSet2.add(this.networkValidatorBinding);
    paramSet2.add(this.connectivityManagerBinding);
    paramSet2.add(this.authenticationStorageBinding);
    paramSet2.add(this.uncaughtExceptionHelperBinding);
    paramSet2.add(this.mobileContentTransferBinding);
    paramSet2.add(this.syncDriveBinding);
    paramSet2.add(this.wifiStatusProviderBinding);
    paramSet2.add(this.routersListBinding);
    paramSet2.add(this.dialogFactoryBinding);
    paramSet2.add(this.rootActivityBinding);
  }

  /**
   * Each get() returns the value the linked binding supplies for that field. Whether it is a new
   * or shared object depends on that binding, not on this class.
   */
  @Override
  public void injectMembers(ContentTransferBaseActivity paramContentTransferBaseActivity)
  {
    paramContentTransferBaseActivity.mAutoConnectionHandler = ((AutoConnectionHandler)this.autoConnectionHandlerBinding.get());
    paramContentTransferBaseActivity.mMobileContentTransferUtils = ((MobileContentTransferUtils)this.mobileContentTransferUtilsBinding.get());
    paramContentTransferBaseActivity.mDataCollectionWrapper = ((DataCollectionWrapper)this.dataCollectionWrapperBinding.get());
    paramContentTransferBaseActivity.mWifiManager = ((WifiManager)this.wifiManagerBinding.get());
    paramContentTransferBaseActivity.mTelephonyManager = ((TelephonyManager)this.telephonyManagerBinding.get());
    paramContentTransferBaseActivity.mTelephonyState = ((TelephonyState)this.telephonyStateBinding.get());
    paramContentTransferBaseActivity.mPreferencesEndPoint = ((PreferencesEndPoint)this.preferencesEndPointBinding.get());
    paramContentTransferBaseActivity.mNetworkValidator = ((NetworkValidator)this.networkValidatorBinding.get());
    paramContentTransferBaseActivity.mConnectivityManager = ((ConnectivityManager)this.connectivityManagerBinding.get());
    paramContentTransferBaseActivity.mAuthenticationStorage = ((AuthenticationStorage)this.authenticationStorageBinding.get());
    paramContentTransferBaseActivity.mUncaughtExceptionHelper = ((UncaughtExceptionHelper)this.uncaughtExceptionHelperBinding.get());
    paramContentTransferBaseActivity.mMobileContentTransfer = ((MobileContentTransfer)this.mobileContentTransferBinding.get());
    paramContentTransferBaseActivity.mSyncDrive = ((SyncDrive)this.syncDriveBinding.get());
    paramContentTransferBaseActivity.mWifiStatusProvider = ((WifiStatusProvider)this.wifiStatusProviderBinding.get());
    paramContentTransferBaseActivity.mRoutersList = ((RoutersList)this.routersListBinding.get());
    paramContentTransferBaseActivity.mDialogFactory = ((DialogFactory)this.dialogFactoryBinding.get());
    // Superclass injection runs after this class's own fields are set. Both sets must be filled
    // before the activity uses any of them.
    this.rootActivityBinding.injectMembers(paramContentTransferBaseActivity);
  }
}
