/*
 * Supplies the HTTP ClientConfiguration by combining the Log with a Client configuration object.
 * attach resolves both keys and getDependencies reports them. get passes the Log and the Client to
 * provideClientConfiguration in that order.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.transport.http.ClientConfiguration;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideClientConfiguration(Log, Client)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideClientConfigurationProvidesAdapter extends ProvidesBinding<ClientConfiguration> {

    private final SyncDriveModule module;

    private Binding<Log> log;
    /**
     * Despite the name, get on this binding yields a Client instance, not a provider, and that
     * instance goes straight to the module.
     */
    private Binding<Client> clientConfigurationProvider;

    public SyncDriveModule$$ModuleAdapter$ProvideClientConfigurationProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.transport.http.ClientConfiguration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideClientConfiguration");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        // The key is the fully qualified name of Client with no qualifier, so any unqualified
        // Client binding in the graph satisfies it.
        clientConfigurationProvider = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(clientConfigurationProvider);
    }

    @Override
    public final ClientConfiguration get() {
        return module.provideClientConfiguration(log.get(), clientConfigurationProvider.get());
    }

}
