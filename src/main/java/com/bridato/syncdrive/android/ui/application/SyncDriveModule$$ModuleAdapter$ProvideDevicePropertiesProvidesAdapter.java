package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import com.minonia.storage.configuration.DeviceProperties;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideDeviceProperties(Context, Log, Environment, StatFsFactory, Configuration, Resources)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideDevicePropertiesProvidesAdapter extends ProvidesBinding<DeviceProperties> {
    private Binding<Context> context;
    private Binding<Log> log;
    private Binding<Environment> environment;
    private Binding<StatFsFactory> statFsFactory;
    private Binding<Configuration> configuration;
    private Binding<Resources> resources;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideDevicePropertiesProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.storage.configuration.DeviceProperties", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDeviceProperties");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        environment = (Binding<Environment>) linker.requestBinding("com.minonia.storage.util.Environment", SyncDriveModule.class, getClass().getClassLoader());
        statFsFactory = (Binding<StatFsFactory>) linker.requestBinding("com.minonia.storage.factory.StatFsFactory", SyncDriveModule.class, getClass().getClassLoader());
        configuration = (Binding<Configuration>) linker.requestBinding("android.content.res.Configuration", SyncDriveModule.class, getClass().getClassLoader());
        resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(log);
        getBindings.add(environment);
        getBindings.add(statFsFactory);
        getBindings.add(configuration);
        getBindings.add(resources);
    }

    @Override
    public final DeviceProperties get() {
        return module.provideDeviceProperties(context.get(), log.get(), environment.get(), statFsFactory.get(), configuration.get(), resources.get());
    }
}
