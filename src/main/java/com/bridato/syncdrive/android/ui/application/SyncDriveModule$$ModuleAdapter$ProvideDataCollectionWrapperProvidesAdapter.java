/*
 * Exposes a DataCollectionWrapperImpl under the DataCollectionWrapper key. attach resolves the
 * implementation's binding and getDependencies reports it. get passes the instance to
 * provideDataCollectionWrapper, and whatever that returns is what injections of the wrapper type
 * receive.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.dc.DataCollectionWrapper;
import com.minonia.dc.DataCollectionWrapperImpl;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideDataCollectionWrapper(DataCollectionWrapperImpl)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideDataCollectionWrapperProvidesAdapter extends ProvidesBinding<DataCollectionWrapper> {

    private final SyncDriveModule module;

    /**
     * Keyed by the concrete class, so the implementation must be available in the graph under its
     * own name; the wrapper key and this key are separate entries.
     */
    private Binding<DataCollectionWrapperImpl> dataCollectionWrapperImpl;

    public SyncDriveModule$$ModuleAdapter$ProvideDataCollectionWrapperProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.dc.DataCollectionWrapper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDataCollectionWrapper");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        dataCollectionWrapperImpl = (Binding<DataCollectionWrapperImpl>) linker.requestBinding("com.minonia.dc.DataCollectionWrapperImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(dataCollectionWrapperImpl);
    }

    @Override
    public final DataCollectionWrapper get() {
        // The implementation instance is fetched on each call; the graph caches the wrapper
        // because the constructor passes true.
        return module.provideDataCollectionWrapper(dataCollectionWrapperImpl.get());
    }

}
