/*
 * Exposes the SyncDrive object returned by provideSyncDrive() as a singleton binding with no
 * dependencies.
 */
package com.bridato.syncdrive.android.ui.application;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideSyncDriveProvidesAdapter extends ProvidesBinding<SyncDrive> {
    private final SyncDriveModule module;

    @Override
    public final SyncDrive get() {
        return module.provideSyncDrive();
    }

    public SyncDriveModule$$ModuleAdapter$ProvideSyncDriveProvidesAdapter(SyncDriveModule module) {
        // The key is the SyncDrive type declared in this same package.
        super("com.bridato.syncdrive.android.ui.application.SyncDrive", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSyncDrive");
        this.module = module;
        setLibrary(true);
    }
}
