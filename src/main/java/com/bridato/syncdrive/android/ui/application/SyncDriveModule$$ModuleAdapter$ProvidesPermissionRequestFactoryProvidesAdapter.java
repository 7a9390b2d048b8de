/*
 * Produces the PermissionRequestFactory singleton from Resources, one of the inputs the
 * PermissionManager adapter requests. attach() resolves the Resources binding and
 * getDependencies() declares it. get() passes the resolved Resources to
 * providesPermissionRequestFactory().
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvidesPermissionRequestFactoryProvidesAdapter extends ProvidesBinding<PermissionRequestFactory> {
    private Binding<Resources> resources;
    private final SyncDriveModule module;

    @Override
    public final PermissionRequestFactory get() {
        // Resources comes from the singleton Resources adapter, so this factory and the other
        // Resources consumers see the same object.
        return module.providesPermissionRequestFactory(resources.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvidesPermissionRequestFactoryProvidesAdapter(SyncDriveModule module) {
        // The true flag means the PermissionManager and any other consumer share one factory
        // instance per graph.
        super("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionRequestFactory");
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
