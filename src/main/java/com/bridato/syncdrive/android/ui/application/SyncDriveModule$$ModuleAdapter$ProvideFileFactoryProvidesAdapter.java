package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.FileFactory;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideFileFactory()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideFileFactoryProvidesAdapter extends ProvidesBinding<FileFactory> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideFileFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.factory.FileFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final FileFactory get() {
        return module.provideFileFactory();
    }
}
