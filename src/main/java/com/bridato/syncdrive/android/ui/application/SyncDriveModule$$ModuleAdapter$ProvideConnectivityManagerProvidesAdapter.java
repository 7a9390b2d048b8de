/*
 * Supplies ConnectivityManager by delegating to provideConnectivityManager on the held module; it
 * needs no other bindings, so attach and getDependencies keep their inherited behavior.
 */
package com.bridato.syncdrive.android.ui.application;

import android.net.ConnectivityManager;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideConnectivityManager()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> {

    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideConnectivityManagerProvidesAdapter(SyncDriveModule module) {
        super("android.net.ConnectivityManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConnectivityManager");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final ConnectivityManager get() {
        // In normal use this runs once per graph, since the binding is marked singleton and the
        // graph reuses the first result.
        return module.provideConnectivityManager();
    }

}
