/*
 * Creates the ActivityCompat singleton from the Integer named targetSdkVersion. attach() looks up
 * that qualified key and getDependencies() reports it. get() resolves it and passes it to
 * providesActivityCompat().
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.permission.ActivityCompat;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvidesActivityCompatProvidesAdapter extends ProvidesBinding<ActivityCompat> {
    private Binding<Integer> targetSdkVersion;
    private final SyncDriveModule module;

    @Override
    public final ActivityCompat get() {
        // ActivityCompat is cached as a singleton, so the version is read only once, when the
        // first instance is built, even though the version binding itself is unscoped.
        return module.providesActivityCompat(targetSdkVersion.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvidesActivityCompatProvidesAdapter(SyncDriveModule module) {
        super("com.bridato.syncdrive.android.model.permission.ActivityCompat", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesActivityCompat");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        // This key must equal the one registered by the targetSdkVersion adapter character for
        // character; the Named value separates it from any other Integer binding.
        targetSdkVersion = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        bindings.add(targetSdkVersion);
    }
}
