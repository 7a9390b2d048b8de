package com.bridato.syncdrive.android.ui.application;

import com.minonia.util.Log;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideLog()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideLogProvidesAdapter extends ProvidesBinding<Log> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideLogProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.util.Log", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLog");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final Log get() {
        return module.provideLog();
    }
}
