package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.io.StreamOutputCollection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideObjectOutputStreamFactory(StreamOutputCollection)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideObjectOutputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectOutputStreamFactory> {
    private Binding<StreamOutputCollection> outputCollection;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideObjectOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.factory.ObjectOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectOutputStreamFactory");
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
    public final ObjectOutputStreamFactory get() {
        return module.provideObjectOutputStreamFactory(outputCollection.get());
    }
}
