/*
 * Supplies DataStorage from seven inputs: Log, Storage, StatFsFactory, FileFactory,
 * FileOutputStreamFactory, CustomFileInputStreamFactory and Context. attach resolves all seven
 * keys and must finish before get, which reads each binding and passes the values to
 * provideDataStorage in its parameter order. getDependencies reports the same seven, so the graph
 * can fail early when one is unbound or part of a cycle. The CustomFileInputStreamFactory input
 * comes from that factory's own adapter, which depends on StreamInputCollection, so building
 * DataStorage first builds that chain.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;

import com.minonia.storage.DataStorage;
import com.minonia.storage.Storage;
import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideDataStorage(Log, Storage, StatFsFactory, FileFactory, FileOutputStreamFactory, CustomFileInputStreamFactory, Context)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideDataStorageProvidesAdapter extends ProvidesBinding<DataStorage> {

    /**
     * Held for the adapter's lifetime; its provideDataStorage method builds the result.
     */
    private final SyncDriveModule module;

    private Binding<Log> log;
    private Binding<Storage> storage;
    private Binding<StatFsFactory> statFsFactory;
    private Binding<FileFactory> fileFactory;
    private Binding<FileOutputStreamFactory> fileOutputStreamFactory;
    private Binding<CustomFileInputStreamFactory> customFileInputStreamFactory;
    private Binding<Context> context;

    public SyncDriveModule$$ModuleAdapter$ProvideDataStorageProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.DataStorage", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDataStorage");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        storage = (Binding<Storage>) linker.requestBinding("com.minonia.storage.Storage", SyncDriveModule.class, getClass().getClassLoader());
        statFsFactory = (Binding<StatFsFactory>) linker.requestBinding("com.minonia.storage.factory.StatFsFactory", SyncDriveModule.class, getClass().getClassLoader());
        fileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", SyncDriveModule.class, getClass().getClassLoader());
        fileOutputStreamFactory = (Binding<FileOutputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.FileOutputStreamFactory", SyncDriveModule.class, getClass().getClassLoader());
        customFileInputStreamFactory = (Binding<CustomFileInputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.CustomFileInputStreamFactory", SyncDriveModule.class, getClass().getClassLoader());
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    /**
     * Must list every field that get reads; a field left out here would escape the graph's
     * dependency checks while still being used.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(storage);
        getBindings.add(statFsFactory);
        getBindings.add(fileFactory);
        getBindings.add(fileOutputStreamFactory);
        getBindings.add(customFileInputStreamFactory);
        getBindings.add(context);
    }

    @Override
    public final DataStorage get() {
        // Arguments are evaluated left to right, so Log is obtained first and Context last; an
        // exception from any get aborts before provideDataStorage runs.
        return module.provideDataStorage(log.get(), storage.get(), statFsFactory.get(), fileFactory.get(), fileOutputStreamFactory.get(), customFileInputStreamFactory.get(), context.get());
    }

}
