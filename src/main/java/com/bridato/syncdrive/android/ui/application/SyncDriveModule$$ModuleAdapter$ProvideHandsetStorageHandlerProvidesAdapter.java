package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import android.content.res.Resources;
import com.minonia.storage.HandsetStorageHandler;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideHandsetStorageHandler(Log, Context, Resources, FileFactory, Environment)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideHandsetStorageHandlerProvidesAdapter extends ProvidesBinding<HandsetStorageHandler> {
    private Binding<Log> log;
    private Binding<Context> context;
    private Binding<Resources> resources;
    private Binding<FileFactory> fileFactory;
    private Binding<Environment> environment;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideHandsetStorageHandlerProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.HandsetStorageHandler", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHandsetStorageHandler");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
        fileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", SyncDriveModule.class, getClass().getClassLoader());
        environment = (Binding<Environment>) linker.requestBinding("com.minonia.storage.util.Environment", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(context);
        getBindings.add(resources);
        getBindings.add(fileFactory);
        getBindings.add(environment);
    }

    @Override
    public final HandsetStorageHandler get() {
        return module.provideHandsetStorageHandler(log.get(), context.get(), resources.get(), fileFactory.get(), environment.get());
    }
}
