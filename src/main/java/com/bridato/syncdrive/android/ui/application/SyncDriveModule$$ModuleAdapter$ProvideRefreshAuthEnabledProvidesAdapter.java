/*
 * Publishes a Boolean named refreshAuthEnabled, which the module derives from the app's Resources.
 * attach() obtains the Resources binding from the Linker and getDependencies() declares it. get()
 * then passes the resolved Resources to provideRefreshAuthEnabled().
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Resources;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvideRefreshAuthEnabledProvidesAdapter extends ProvidesBinding<Boolean> {
    private Binding<Resources> resources;
    private final SyncDriveModule module;

    @Override
    public final Boolean get() {
        return module.provideRefreshAuthEnabled(resources.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvideRefreshAuthEnabledProvidesAdapter(SyncDriveModule module) {
        // The @Named qualifier keeps this flag apart from any other Boolean binding, so consumers
        // must inject it under the same name.
        super("@javax.inject.Named(value=refreshAuthEnabled)/java.lang.Boolean", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRefreshAuthEnabled");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        bindings.add(resources);
    }
}
