/*
 * Supplies an AutoConnectionHandler built from five linked bindings: Context, Log, RoutersList,
 * WifiManager and ConnectivityManager. The linker calls attach to resolve each key, then
 * getDependencies to expose them for graph checks. get then fetches one value from each binding
 * and passes them to provideAutoConnectionHandler. Because the constructor passes true for
 * singleton, the graph caches the first handler and later injections reuse it, even though this
 * get itself calls the module every time it is invoked.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideAutoConnectionHandler(Context, Log, RoutersList, WifiManager, ConnectivityManager)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideAutoConnectionHandlerProvidesAdapter extends ProvidesBinding<AutoConnectionHandler> {

    private final SyncDriveModule module;

    private Binding<Context> context;
    private Binding<Log> log;
    private Binding<RoutersList> routersList;
    private Binding<WifiManager> wifiManager;
    private Binding<ConnectivityManager> connectivityManager;

    public SyncDriveModule$$ModuleAdapter$ProvideAutoConnectionHandlerProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.mct.sdk.net.wifi.AutoConnectionHandler", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAutoConnectionHandler");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // The second argument names the requester, which the linker uses when reporting a key it
        // cannot resolve; the class loader is the one that loaded this adapter.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        routersList = (Binding<RoutersList>) linker.requestBinding("com.minonia.mct.sdk.net.wifi.RoutersList", SyncDriveModule.class, getClass().getClassLoader());
        wifiManager = (Binding<WifiManager>) linker.requestBinding("android.net.wifi.WifiManager", SyncDriveModule.class, getClass().getClassLoader());
        connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(log);
        getBindings.add(routersList);
        getBindings.add(wifiManager);
        getBindings.add(connectivityManager);
    }

    @Override
    public final AutoConnectionHandler get() {
        // Arguments are fetched left to right, so if one dependency's get throws, the bindings
        // after it are never asked for a value.
        return module.provideAutoConnectionHandler(context.get(), log.get(), routersList.get(), wifiManager.get(), connectivityManager.get());
    }

}
