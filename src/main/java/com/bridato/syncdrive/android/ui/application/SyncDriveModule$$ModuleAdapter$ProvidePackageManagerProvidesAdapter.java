/*
 * Exposes the module's PackageManager to the Dagger object graph as a singleton binding. It has no
 * dependencies of its own, so there is no attach step and get() simply forwards to
 * providePackageManager().
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.pm.PackageManager;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvidePackageManagerProvidesAdapter extends ProvidesBinding<PackageManager> {
    private final SyncDriveModule module;

    @Override
    public final PackageManager get() {
        return module.providePackageManager();
    }

    public SyncDriveModule$$ModuleAdapter$ProvidePackageManagerProvidesAdapter(SyncDriveModule module) {
        // The true flag asks Dagger to cache the first result for the graph.
        super("android.content.pm.PackageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePackageManager");
        this.module = module;
        setLibrary(true);
    }
}
