package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideNetworkValidator(NetworkValidatorImpl)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideNetworkValidatorProvidesAdapter extends ProvidesBinding<NetworkValidator> {
    private Binding<NetworkValidatorImpl> networkValidatorImpl;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideNetworkValidatorProvidesAdapter(SyncDriveModule module) {
        super("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNetworkValidator");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        networkValidatorImpl = (Binding<NetworkValidatorImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(networkValidatorImpl);
    }

    @Override
    public final NetworkValidator get() {
        return module.provideNetworkValidator(networkValidatorImpl.get());
    }
}
