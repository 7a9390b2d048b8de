/*
 * Makes the module's WifiManager injectable as a singleton. get() forwards to provideWifiManager()
 * and needs no other bindings.
 */
package com.bridato.syncdrive.android.ui.application;

import android.net.wifi.WifiManager;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideWifiManagerProvidesAdapter extends ProvidesBinding<WifiManager> {
    private final SyncDriveModule module;

    @Override
    public final WifiManager get() {
        return module.provideWifiManager();
    }

    public SyncDriveModule$$ModuleAdapter$ProvideWifiManagerProvidesAdapter(SyncDriveModule module) {
        // Consumers inject the framework WifiManager type under this plain key.
        super("android.net.wifi.WifiManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideWifiManager");
        this.module = module;
        setLibrary(true);
    }
}
