/*
 * Connects the SyncDrive object to the dependency graph so that each of its seventeen injected
 * fields gets a value. The linker first calls attach, which looks up one binding per field type by
 * its fully qualified name. getDependencies then reports those bindings as members-injection
 * dependencies. get or injectMembers can only run after attach, because they read each binding's
 * current value into the matching package-private field of SyncDrive. SyncDrive.initialize reaches
 * this path when it asks its object graph to inject the instance it already holds.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.storage.DataStorage;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SyncDrive>} which also acts
 * as a {@code Provider<SyncDrive>}.
 */
public final class SyncDrive$$InjectAdapter extends Binding<SyncDrive> {
  /**
   * One binding per injected field of SyncDrive, matched by type. Each stays null until attach
   * runs, so calling injectMembers before linking fails on the first null binding.
   */
  private Binding<Log> logBinding;
  private Binding<DataStorage> dataStorageBinding;
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<DebugProperties> debugPropertiesBinding;
  private Binding<WifiConnectionStateListener> wifiConnectionStateListenerBinding;
  private Binding<ConnectivityState> connectivityStateBinding;
  private Binding<TelephonyState> telephonyStateBinding;
  private Binding<TimeChange> timeChangeBinding;
  private Binding<Client> clientBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<WarningFactory> warningFactoryBinding;
  private Binding<Resources> resourcesBinding;
  private Binding<PackageNameHelper> packageNameHelperBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<UncaughtExceptionHelper> uncaughtExceptionHelperBinding;
  private Binding<InstrumentationManager> instrumentationManagerBinding;

  public SyncDrive$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.application.SyncDrive", "members/com.bridato.syncdrive.android.ui.application.SyncDrive", true, SyncDrive.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names its key by the fully qualified type name and gives SyncDrive as the
    // requester, so the linker can report which class needed a binding it cannot find. This
    // class's own class loader is used to load the type. A returned binding may not be fully
    // linked until the linker finishes the whole graph.
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDrive.class, getClass().getClassLoader());
    dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.minonia.storage.DataStorage", SyncDrive.class, getClass().getClassLoader());
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", SyncDrive.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDrive.class, getClass().getClassLoader());
    debugPropertiesBinding = (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", SyncDrive.class, getClass().getClassLoader());
    wifiConnectionStateListenerBinding = (Binding<WifiConnectionStateListener>) linker.requestBinding("com.bridato.syncdrive.android.model.application.WifiConnectionStateListener", SyncDrive.class, getClass().getClassLoader());
    connectivityStateBinding = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", SyncDrive.class, getClass().getClassLoader());
    telephonyStateBinding = (Binding<TelephonyState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.TelephonyState", SyncDrive.class, getClass().getClassLoader());
    timeChangeBinding = (Binding<TimeChange>) linker.requestBinding("com.bridato.syncdrive.android.model.application.TimeChange", SyncDrive.class, getClass().getClassLoader());
    clientBinding = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDrive.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", SyncDrive.class, getClass().getClassLoader());
    warningFactoryBinding = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", SyncDrive.class, getClass().getClassLoader());
    resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDrive.class, getClass().getClassLoader());
    packageNameHelperBinding = (Binding<PackageNameHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageNameHelper", SyncDrive.class, getClass().getClassLoader());
    authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.minonia.auth.AuthenticationStorage", SyncDrive.class, getClass().getClassLoader());
    uncaughtExceptionHelperBinding = (Binding<UncaughtExceptionHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper", SyncDrive.class, getClass().getClassLoader());
    instrumentationManagerBinding = (Binding<InstrumentationManager>) linker.requestBinding("com.minonia.android.instrumentation.InstrumentationManager", SyncDrive.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve dependency information.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seventeen bindings go into the members set and none into getBindings. The set is left
    // empty because SyncDrive is built with its no-argument constructor, and every dependency
    // arrives through field assignment instead.
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(dataStorageBinding);
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(apiConfigManagerBinding);
    injectMembersBindings.add(debugPropertiesBinding);
    injectMembersBindings.add(wifiConnectionStateListenerBinding);
    injectMembersBindings.add(connectivityStateBinding);
    injectMembersBindings.add(telephonyStateBinding);
    injectMembersBindings.add(timeChangeBinding);
    injectMembersBindings.add(clientBinding);
    injectMembersBindings.add(preferenceManagerBinding);
    injectMembersBindings.add(warningFactoryBinding);
    injectMembersBindings.add(resourcesBinding);
    injectMembersBindings.add(packageNameHelperBinding);
    injectMembersBindings.add(authenticationStorageBinding);
    injectMembersBindings.add(uncaughtExceptionHelperBinding);
    injectMembersBindings.add(instrumentationManagerBinding);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override public SyncDrive get() {
    // Construction and injection are separate steps, so the same field filling is also used on the
    // instance that SyncDrive.initialize creates itself.
    SyncDrive result = new SyncDrive();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override public void injectMembers(SyncDrive object) {
    // Each assignment calls get on a linked binding, so a singleton-scoped dependency gives back
    // the same shared object every time. The fields are assigned in declaration order, which does
    // not affect the result because no assignment reads another field.
    object.mLog = logBinding.get();
    object.mDataStorage = dataStorageBinding.get();
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mApiConfigManager = apiConfigManagerBinding.get();
    object.mDebugProperties = debugPropertiesBinding.get();
    object.mWifiConnectionStateListener = wifiConnectionStateListenerBinding.get();
    object.mConnectivityState = connectivityStateBinding.get();
    object.mTelephonyState = telephonyStateBinding.get();
    object.mTimeChange = timeChangeBinding.get();
    object.mClient = clientBinding.get();
    object.mPreferenceManager = preferenceManagerBinding.get();
    object.mWarningFactory = warningFactoryBinding.get();
    object.mResources = resourcesBinding.get();
    object.mPackageNameHelper = packageNameHelperBinding.get();
    object.mAuthenticationStorage = authenticationStorageBinding.get();
    object.mUncaughtExceptionHelper = uncaughtExceptionHelperBinding.get();
    object.mInstrumentationManager = instrumentationManagerBinding.get();
  }

}
