package com.bridato.syncdrive.android.ui.application;

import com.minonia.android.instrumentation.InstrumentationManager;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideInstrumentationManager()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideInstrumentationManagerProvidesAdapter extends ProvidesBinding<InstrumentationManager> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideInstrumentationManagerProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.instrumentation.InstrumentationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideInstrumentationManager");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final InstrumentationManager get() {
        return module.provideInstrumentationManager();
    }
}
