/*
 * Derives the Integer named targetSdkVersion from the Context and publishes it for the
 * ActivityCompat adapter, which requests the same qualified key. attach() resolves the Context and
 * getDependencies() declares it. get() passes the Context to providesTargetSdkVersion().
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvidesTargetSdkVersionProvidesAdapter extends ProvidesBinding<Integer> {
    private Binding<Context> context;
    private final SyncDriveModule module;

    @Override
    public final Integer get() {
        return module.providesTargetSdkVersion(context.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvidesTargetSdkVersionProvidesAdapter(
            SyncDriveModule module) {
        // Passing false leaves the binding uncached, so each get() asks the module again using the
        // resolved Context.
        super("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesTargetSdkVersion");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        bindings.add(context);
    }
}
