package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.application.ErrorListener;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideErrorListener()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideErrorListenerProvidesAdapter extends ProvidesBinding<ErrorListener> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideErrorListenerProvidesAdapter(SyncDriveModule module) {
        super("com.bridato.syncdrive.android.model.application.ErrorListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideErrorListener");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final ErrorListener get() {
        return module.provideErrorListener();
    }
}
