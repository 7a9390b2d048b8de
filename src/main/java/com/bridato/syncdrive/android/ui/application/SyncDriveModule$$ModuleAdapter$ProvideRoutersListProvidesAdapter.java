/*
 * Produces the RoutersList singleton, which the module builds from Resources. attach() resolves
 * the Resources dependency and getDependencies() exposes it for graph validation. get() feeds it
 * to provideRoutersList().
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Resources;

import com.minonia.mct.sdk.net.wifi.RoutersList;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvideRoutersListProvidesAdapter extends ProvidesBinding<RoutersList> {
    private Binding<Resources> resources;
    private final SyncDriveModule module;

    @Override
    public final RoutersList get() {
        return module.provideRoutersList(resources.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvideRoutersListProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.mct.sdk.net.wifi.RoutersList", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRoutersList");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        // SyncDriveModule.class is passed as the requester, and this adapter's class loader is
        // used for the lookup.
        resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        bindings.add(resources);
    }
}
