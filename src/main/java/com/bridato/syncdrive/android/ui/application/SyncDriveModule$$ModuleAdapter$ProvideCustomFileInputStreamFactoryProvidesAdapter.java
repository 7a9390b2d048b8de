/*
 * Supplies CustomFileInputStreamFactory from a StreamInputCollection: attach resolves that
 * binding, getDependencies reports it, and get passes its value to
 * provideCustomFileInputStreamFactory. The DataStorage adapter requests this factory by the same
 * key, so the factory built here is the one handed to provideDataStorage.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.io.StreamInputCollection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideCustomFileInputStreamFactory(StreamInputCollection)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideCustomFileInputStreamFactoryProvidesAdapter extends ProvidesBinding<CustomFileInputStreamFactory> {

    private final SyncDriveModule module;

    /**
     * Null until the linker calls attach; calling get before that throws NullPointerException.
     */
    private Binding<StreamInputCollection> streamInputCollection;

    public SyncDriveModule$$ModuleAdapter$ProvideCustomFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.factory.CustomFileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCustomFileInputStreamFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        streamInputCollection = (Binding<StreamInputCollection>) linker.requestBinding("com.minonia.storage.io.StreamInputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(streamInputCollection);
    }

    @Override
    public final CustomFileInputStreamFactory get() {
        // Because the binding is marked singleton, the StreamInputCollection is read only when the
        // graph first needs the factory.
        return module.provideCustomFileInputStreamFactory(streamInputCollection.get());
    }

}
