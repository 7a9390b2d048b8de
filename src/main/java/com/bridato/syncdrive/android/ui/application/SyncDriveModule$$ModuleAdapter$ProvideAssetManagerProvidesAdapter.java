/*
 * Supplies the AssetManager binding by forwarding each get call to provideAssetManager on the
 * module passed to the constructor; it links no other bindings.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.AssetManager;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideAssetManager()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideAssetManagerProvidesAdapter extends ProvidesBinding<AssetManager> {

    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideAssetManagerProvidesAdapter(SyncDriveModule module) {
        super("android.content.res.AssetManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAssetManager");
        this.module = module;
        // setLibrary(true) marks the binding as library, so Dagger's unused-binding check does not
        // report it when nothing injects an AssetManager.
        setLibrary(true);
    }

    @Override
    public final AssetManager get() {
        return module.provideAssetManager();
    }

}
