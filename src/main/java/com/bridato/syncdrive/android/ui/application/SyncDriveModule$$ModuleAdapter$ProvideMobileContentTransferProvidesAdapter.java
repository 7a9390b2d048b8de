package com.bridato.syncdrive.android.ui.application;

import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideMobileContentTransfer()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideMobileContentTransferProvidesAdapter extends ProvidesBinding<MobileContentTransfer> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideMobileContentTransferProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.mct.sdk.interfaces.MobileContentTransfer", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMobileContentTransfer");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final MobileContentTransfer get() {
        return module.provideMobileContentTransfer();
    }
}
