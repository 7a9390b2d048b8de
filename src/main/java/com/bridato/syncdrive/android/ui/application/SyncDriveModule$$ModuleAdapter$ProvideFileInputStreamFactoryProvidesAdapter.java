package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.FileInputStreamFactory;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideFileInputStreamFactory()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideFileInputStreamFactoryProvidesAdapter extends ProvidesBinding<FileInputStreamFactory> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.factory.FileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileInputStreamFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final FileInputStreamFactory get() {
        return module.provideFileInputStreamFactory();
    }
}
