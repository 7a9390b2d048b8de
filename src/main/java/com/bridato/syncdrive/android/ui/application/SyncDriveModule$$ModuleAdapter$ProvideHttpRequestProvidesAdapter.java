package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.android.transport.http.ClientConfiguration;
import com.minonia.android.transport.http.ConnectionClientFactory;
import com.minonia.android.transport.http.HttpRequest;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideHttpRequest(Log, ConnectionClientFactory, ClientConfiguration, NetworkStatusProvider, AuthenticationHelper, DebugProperties)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideHttpRequestProvidesAdapter extends ProvidesBinding<HttpRequest> {
    private Binding<Log> log;
    private Binding<ConnectionClientFactory> connectionClientFactory;
    private Binding<ClientConfiguration> clientConfiguration;
    private Binding<NetworkStatusProvider> networkStatusProvider;
    private Binding<AuthenticationHelper> authenticationHelper;
    private Binding<DebugProperties> debugProperties;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideHttpRequestProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.transport.http.HttpRequest", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHttpRequest");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        connectionClientFactory = (Binding<ConnectionClientFactory>) linker.requestBinding("com.minonia.android.transport.http.ConnectionClientFactory", SyncDriveModule.class, getClass().getClassLoader());
        clientConfiguration = (Binding<ClientConfiguration>) linker.requestBinding("com.minonia.android.transport.http.ClientConfiguration", SyncDriveModule.class, getClass().getClassLoader());
        networkStatusProvider = (Binding<NetworkStatusProvider>) linker.requestBinding("com.minonia.android.transport.NetworkStatusProvider", SyncDriveModule.class, getClass().getClassLoader());
        authenticationHelper = (Binding<AuthenticationHelper>) linker.requestBinding("com.minonia.android.auth.AuthenticationHelper", SyncDriveModule.class, getClass().getClassLoader());
        debugProperties = (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(connectionClientFactory);
        getBindings.add(clientConfiguration);
        getBindings.add(networkStatusProvider);
        getBindings.add(authenticationHelper);
        getBindings.add(debugProperties);
    }

    @Override
    public final HttpRequest get() {
        return module.provideHttpRequest(log.get(), connectionClientFactory.get(), clientConfiguration.get(), networkStatusProvider.get(), authenticationHelper.get(), debugProperties.get());
    }
}
