package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.io.StreamOutputCollection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideFileOutputStreamFactory(StreamOutputCollection)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideFileOutputStreamFactoryProvidesAdapter extends ProvidesBinding<FileOutputStreamFactory> {
    private Binding<StreamOutputCollection> outputCollection;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideFileOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.factory.FileOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileOutputStreamFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        outputCollection = (Binding<StreamOutputCollection>) linker.requestBinding("com.minonia.storage.io.StreamOutputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(outputCollection);
    }

    @Override
    public final FileOutputStreamFactory get() {
        return module.provideFileOutputStreamFactory(outputCollection.get());
    }
}
