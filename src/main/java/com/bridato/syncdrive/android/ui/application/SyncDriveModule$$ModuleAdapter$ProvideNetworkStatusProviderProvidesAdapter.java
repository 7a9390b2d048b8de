package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.transport.NetworkStatusProvider;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideNetworkStatusProvider(WifiStatusProvider)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideNetworkStatusProviderProvidesAdapter extends ProvidesBinding<NetworkStatusProvider> {
    private Binding<WifiStatusProvider> wifiStatusProvider;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideNetworkStatusProviderProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.transport.NetworkStatusProvider", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNetworkStatusProvider");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        wifiStatusProvider = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(wifiStatusProvider);
    }

    @Override
    public final NetworkStatusProvider get() {
        return module.provideNetworkStatusProvider(wifiStatusProvider.get());
    }
}
