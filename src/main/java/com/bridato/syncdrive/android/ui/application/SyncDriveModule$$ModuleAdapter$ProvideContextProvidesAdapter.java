/*
 * Supplies the Context binding that the AuthenticationStorage, AutoConnectionHandler, DataStorage
 * and DefaultMessagingAppUtils adapters request, by calling provideContext on the module.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideContext()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideContextProvidesAdapter extends ProvidesBinding<Context> {

    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideContextProvidesAdapter(SyncDriveModule module) {
        // Keyed by the plain class name, which is the same string those adapters pass to
        // requestBinding.
        super("android.content.Context", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContext");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final Context get() {
        return module.provideContext();
    }

}
