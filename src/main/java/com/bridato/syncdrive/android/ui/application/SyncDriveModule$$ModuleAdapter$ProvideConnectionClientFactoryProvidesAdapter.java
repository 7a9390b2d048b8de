/*
 * Supplies the ConnectionClientFactory from four linked inputs: Log, NetworkStatusProvider,
 * HttpRequestHelper and DebugProperties. attach must run first to fill the four binding fields.
 * getDependencies then lists them so the graph can detect missing or circular bindings, and get
 * reads one value from each and calls provideConnectionClientFactory. DebugProperties is requested
 * under the same key the Config adapter uses, so both are served by the single binding the graph
 * holds for that type.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.android.transport.http.ConnectionClientFactory;
import com.minonia.android.transport.http.HttpRequestHelper;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideConnectionClientFactory(Log, NetworkStatusProvider, HttpRequestHelper, DebugProperties)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideConnectionClientFactoryProvidesAdapter extends ProvidesBinding<ConnectionClientFactory> {

    private final SyncDriveModule module;

    private Binding<Log> log;
    private Binding<NetworkStatusProvider> networkStatusProvider;
    private Binding<HttpRequestHelper> httpRequestHelper;
    /**
     * Null until attach runs; like the other three binding fields, it is written only in attach.
     */
    private Binding<DebugProperties> debugProperties;

    public SyncDriveModule$$ModuleAdapter$ProvideConnectionClientFactoryProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.transport.http.ConnectionClientFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConnectionClientFactory");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        networkStatusProvider = (Binding<NetworkStatusProvider>) linker.requestBinding("com.minonia.android.transport.NetworkStatusProvider", SyncDriveModule.class, getClass().getClassLoader());
        httpRequestHelper = (Binding<HttpRequestHelper>) linker.requestBinding("com.minonia.android.transport.http.HttpRequestHelper", SyncDriveModule.class, getClass().getClassLoader());
        // The key string must match the class name exactly; if it names a class that no binding
        // provides, linking fails for this adapter.
        debugProperties = (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(networkStatusProvider);
        getBindings.add(httpRequestHelper);
        getBindings.add(debugProperties);
    }

    @Override
    public final ConnectionClientFactory get() {
        // Each call builds from whatever the four bindings return at that moment; the graph caches
        // the resulting factory because the constructor passes true.
        return module.provideConnectionClientFactory(log.get(), networkStatusProvider.get(), httpRequestHelper.get(), debugProperties.get());
    }

}
