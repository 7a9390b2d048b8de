/*
 * Supplies Config from the Log and DebugProperties bindings: attach resolves them, getDependencies
 * reports them, and get passes both to provideConfig.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.configs.Config;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideConfig(Log, DebugProperties)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideConfigProvidesAdapter extends ProvidesBinding<Config> {

    private final SyncDriveModule module;

    private Binding<Log> log;
    private Binding<DebugProperties> debugProperties;

    public SyncDriveModule$$ModuleAdapter$ProvideConfigProvidesAdapter(SyncDriveModule module) {
        // false means the graph does not cache the result, so every injection of Config calls
        // provideConfig again and may receive a distinct instance; two classes injecting Config do
        // not necessarily share one object.
        super("com.minonia.configs.Config", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConfig");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        debugProperties = (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(debugProperties);
    }

    @Override
    public final Config get() {
        // Log is read before DebugProperties, matching the parameter order of provideConfig.
        return module.provideConfig(log.get(), debugProperties.get());
    }

}
