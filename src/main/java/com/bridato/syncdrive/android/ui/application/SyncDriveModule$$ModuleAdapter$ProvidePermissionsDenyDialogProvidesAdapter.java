/*
 * Makes the module's PermissionsDenyDialog injectable. get() forwards to
 * providePermissionsDenyDialog() and needs no other bindings.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvidePermissionsDenyDialogProvidesAdapter extends ProvidesBinding<PermissionsDenyDialog> {
    private final SyncDriveModule module;

    @Override
    public final PermissionsDenyDialog get() {
        return module.providePermissionsDenyDialog();
    }

    public SyncDriveModule$$ModuleAdapter$ProvidePermissionsDenyDialogProvidesAdapter(SyncDriveModule module) {
        // Passing false registers an unscoped binding, so Dagger calls
        // providePermissionsDenyDialog() again for every injection instead of sharing one dialog.
        super("com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePermissionsDenyDialog");
        this.module = module;
        setLibrary(true);
    }
}
