/*
 * Supplies the String bound under the qualifier name applicationLabel by calling
 * provideApplicationLabel on the held module, with no other bindings to link.
 */
package com.bridato.syncdrive.android.ui.application;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideApplicationLabel()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideApplicationLabelProvidesAdapter extends ProvidesBinding<String> {

    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideApplicationLabelProvidesAdapter(SyncDriveModule module) {
        // The key pairs the Named qualifier with String, so only requests carrying that exact
        // qualifier resolve here; true asks the graph to cache the first result and reuse it.
        super("@javax.inject.Named(value=applicationLabel)/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationLabel");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final String get() {
        return module.provideApplicationLabel();
    }

}
