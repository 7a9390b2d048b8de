/*
 * Supplies the module's ContextCompat as a singleton with no dependencies. The PermissionManager
 * adapter requests this key as one of its inputs.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.permission.ContextCompat;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvidesContextCompatProvidesAdapter extends ProvidesBinding<ContextCompat> {
    private final SyncDriveModule module;

    @Override
    public final ContextCompat get() {
        return module.providesContextCompat();
    }

    public SyncDriveModule$$ModuleAdapter$ProvidesContextCompatProvidesAdapter(
            SyncDriveModule module) {
        // The true flag means the PermissionManager and any other consumer share one ContextCompat
        // per graph.
        super("com.bridato.syncdrive.android.model.permission.ContextCompat",
                true,
                "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
                "providesContextCompat");
        this.module = module;
        setLibrary(true);
    }
}
