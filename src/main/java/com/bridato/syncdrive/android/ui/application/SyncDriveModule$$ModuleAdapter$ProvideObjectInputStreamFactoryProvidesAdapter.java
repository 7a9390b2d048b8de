package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.io.StreamInputCollection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideObjectInputStreamFactory(StreamInputCollection)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideObjectInputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectInputStreamFactory> {
    private Binding<StreamInputCollection> inputCollection;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideObjectInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.factory.ObjectInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectInputStreamFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        inputCollection = (Binding<StreamInputCollection>) linker.requestBinding("com.minonia.storage.io.StreamInputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(inputCollection);
    }

    @Override
    public final ObjectInputStreamFactory get() {
        return module.provideObjectInputStreamFactory(inputCollection.get());
    }
}
