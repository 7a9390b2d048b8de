package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.util.Environment;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideEnvironment()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideEnvironmentProvidesAdapter extends ProvidesBinding<Environment> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideEnvironmentProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.util.Environment", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideEnvironment");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final Environment get() {
        return module.provideEnvironment();
    }
}
