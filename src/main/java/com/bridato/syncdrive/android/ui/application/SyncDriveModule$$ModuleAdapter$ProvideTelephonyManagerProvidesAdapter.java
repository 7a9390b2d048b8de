/*
 * Makes the module's TelephonyManager injectable as a singleton. get() forwards to
 * provideTelephonyManager() with no other bindings involved.
 */
package com.bridato.syncdrive.android.ui.application;

import android.telephony.TelephonyManager;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideTelephonyManagerProvidesAdapter extends ProvidesBinding<TelephonyManager> {
    private final SyncDriveModule module;

    @Override
    public final TelephonyManager get() {
        return module.provideTelephonyManager();
    }

    public SyncDriveModule$$ModuleAdapter$ProvideTelephonyManagerProvidesAdapter(
            SyncDriveModule module) {
        // The true flag makes Dagger reuse the first TelephonyManager returned for the lifetime of
        // the graph.
        super("android.telephony.TelephonyManager",
                true,
                "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
                "provideTelephonyManager");
        this.module = module;
        setLibrary(true);
    }
}
