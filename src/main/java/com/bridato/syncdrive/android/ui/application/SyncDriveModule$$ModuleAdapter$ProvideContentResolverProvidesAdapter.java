/*
 * Supplies ContentResolver by forwarding get to provideContentResolver on the module given at
 * construction; it links no dependencies.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.ContentResolver;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideContentResolver()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideContentResolverProvidesAdapter extends ProvidesBinding<ContentResolver> {

    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideContentResolverProvidesAdapter(SyncDriveModule module) {
        // The bare class name is the key, so only unqualified ContentResolver requests reach this
        // binding; true requests caching of the first result.
        super("android.content.ContentResolver", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContentResolver");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final ContentResolver get() {
        return module.provideContentResolver();
    }

}
