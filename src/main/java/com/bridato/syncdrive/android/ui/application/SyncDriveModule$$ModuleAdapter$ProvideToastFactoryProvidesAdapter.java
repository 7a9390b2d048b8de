/*
 * Binds the ToastFactory interface to whatever provideToastFactory() returns when given a
 * ToastFactoryImpl from the graph. attach() requests the concrete ToastFactoryImpl key and
 * getDependencies() reports it. get() passes the resolved instance to the module, so consumers ask
 * for ToastFactory and never name the implementation.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.ToastFactoryImpl;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvideToastFactoryProvidesAdapter extends ProvidesBinding<ToastFactory> {
    /**
     * This is requested under the concrete class key, so ToastFactoryImpl must itself be bound or
     * injectable for linking to succeed.
     */
    private Binding<ToastFactoryImpl> toastFactoryImpl;
    private final SyncDriveModule module;

    @Override
    public final ToastFactory get() {
        // The resolved implementation is passed straight through, and the module decides what the
        // interface binding returns.
        return module.provideToastFactory(toastFactoryImpl.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvideToastFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.bridato.syncdrive.android.model.util.ToastFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideToastFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        toastFactoryImpl = (Binding<ToastFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        bindings.add(toastFactoryImpl);
    }
}
