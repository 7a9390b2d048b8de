/*
 * Makes the module's StreamOutputCollection injectable as a singleton, the write-side counterpart
 * of the input collection adapter. get() forwards to provideStreamOutputCollection() and has no
 * dependencies.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.io.StreamOutputCollection;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideStreamOutputCollectionProvidesAdapter extends ProvidesBinding<StreamOutputCollection> {
    private final SyncDriveModule module;

    @Override
    public final StreamOutputCollection get() {
        return module.provideStreamOutputCollection();
    }

    public SyncDriveModule$$ModuleAdapter$ProvideStreamOutputCollectionProvidesAdapter(
            SyncDriveModule module) {
        // The key is the fully qualified type name, which is what injection points requesting
        // StreamOutputCollection resolve against.
        super("com.minonia.storage.io.StreamOutputCollection", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStreamOutputCollection");
        this.module = module;
        setLibrary(true);
    }
}
