/*
 * Supplies the Android Configuration by resolving the Resources binding in attach, reporting it in
 * getDependencies and passing its value to provideConfiguration in get.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Configuration;
import android.content.res.Resources;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideConfiguration(Resources)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideConfigurationProvidesAdapter extends ProvidesBinding<Configuration> {

    private final SyncDriveModule module;

    private Binding<Resources> resources;

    public SyncDriveModule$$ModuleAdapter$ProvideConfigurationProvidesAdapter(SyncDriveModule module) {
        // true makes the graph keep the first Configuration it obtains, so later injections
        // receive that same object without calling provideConfiguration again.
        super("android.content.res.Configuration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConfiguration");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(resources);
    }

    @Override
    public final Configuration get() {
        // A null from the Resources binding is passed straight to the module; this adapter does no
        // checking of its own.
        return module.provideConfiguration(resources.get());
    }

}
