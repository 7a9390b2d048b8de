/*
 * Binds the String key named applicationDebugFile to SyncDriveModule.provideApplicationDebugFile,
 * so the object graph calls get() on the held module whenever that key is first needed.
 */
package com.bridato.syncdrive.android.ui.application;

import dagger.internal.ProvidesBinding;

/**
 * A {@link ProvidesBinding} to implement {@link
 * SyncDriveModule#provideApplicationDebugFile} for use by
 * {@link SyncDriveModule} injections.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideApplicationDebugFileProvidesAdapter extends ProvidesBinding
        {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideApplicationDebugFileProvidesAdapter(
            SyncDriveModule module) {
        // Passes the binding key, a singleton flag that matches @Singleton on the provider method,
        // and the module and method that require it.
        super("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", true,
                "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
                "provideApplicationDebugFile");
        this.module = module;
        // Mirrors library = true on the module, so the graph does not report this binding as
        // unused when nothing injects it.
        setLibrary(true);
    }

    @Override
    public Object get() {
        return module.provideApplicationDebugFile();
    }
}
