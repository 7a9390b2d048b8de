/*
 * Assembles the Storage singleton from a Log and a HandsetStorageHandler, both obtained from
 * elsewhere in the graph. attach() must fill both binding fields before get() is called. get()
 * resolves them and calls provideStorage(), and getDependencies() lists the same two so Dagger can
 * validate and order their creation.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.storage.HandsetStorageHandler;
import com.minonia.storage.Storage;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvideStorageProvidesAdapter extends ProvidesBinding<Storage> {
    private Binding<Log> log;
    private Binding<HandsetStorageHandler> handsetStorageHandler;
    private final SyncDriveModule module;

    @Override
    public final Storage get() {
        // Log comes before the handler to match provideStorage's positional parameters.
        return module.provideStorage(log.get(), handsetStorageHandler.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvideStorageProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.Storage", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStorage");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        // Both keys are bare class names with no qualifier, so each type must be bound unqualified
        // somewhere in the graph.
        handsetStorageHandler = (Binding<HandsetStorageHandler>) linker.requestBinding("com.minonia.storage.HandsetStorageHandler", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        bindings.add(log);
        bindings.add(handsetStorageHandler);
    }
}
