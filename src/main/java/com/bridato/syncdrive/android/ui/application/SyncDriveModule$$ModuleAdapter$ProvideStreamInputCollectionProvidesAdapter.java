/*
 * Makes the module's StreamInputCollection injectable as a singleton. The adapter holds only the
 * module and forwards get() to provideStreamInputCollection().
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.io.StreamInputCollection;

import dagger.internal.ProvidesBinding;

public final class SyncDriveModule$$ModuleAdapter$ProvideStreamInputCollectionProvidesAdapter extends ProvidesBinding<StreamInputCollection> {
    private final SyncDriveModule module;

    @Override
    public final StreamInputCollection get() {
        return module.provideStreamInputCollection();
    }

    public SyncDriveModule$$ModuleAdapter$ProvideStreamInputCollectionProvidesAdapter(
            SyncDriveModule module) {
        super("com.minonia.storage.io.StreamInputCollection", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStreamInputCollection");
        this.module = module;
        // setLibrary(true) keeps Dagger's unused-binding check from flagging this binding when
        // nothing in the graph injects it.
        setLibrary(true);
    }
}
