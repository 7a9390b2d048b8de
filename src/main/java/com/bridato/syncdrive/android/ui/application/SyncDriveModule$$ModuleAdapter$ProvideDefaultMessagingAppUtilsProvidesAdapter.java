/*
 * Supplies DefaultMessagingAppUtils from the Context, Log and PackageManager bindings. attach
 * resolves the three keys and getDependencies reports them for graph validation. get reads each
 * binding in turn and passes the values to provideDefaultMessagingAppUtils.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import android.content.pm.PackageManager;

import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideDefaultMessagingAppUtils(Context, Log, PackageManager)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideDefaultMessagingAppUtilsProvidesAdapter extends ProvidesBinding<DefaultMessagingAppUtils> {

    private final SyncDriveModule module;

    private Binding<Context> context;
    private Binding<Log> log;
    /**
     * PackageManager comes from its own graph binding rather than from the Context, so whichever
     * PackageManager binding the graph holds is the one used.
     */
    private Binding<PackageManager> packageManager;

    public SyncDriveModule$$ModuleAdapter$ProvideDefaultMessagingAppUtilsProvidesAdapter(SyncDriveModule module) {
        // true lets the graph reuse one utilities object across all injection points.
        super("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDefaultMessagingAppUtils");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        packageManager = (Binding<PackageManager>) linker.requestBinding("android.content.pm.PackageManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(log);
        getBindings.add(packageManager);
    }

    @Override
    public final DefaultMessagingAppUtils get() {
        // The module receives the same Context instance as the other Context consumers, because
        // the Context binding is marked singleton.
        return module.provideDefaultMessagingAppUtils(context.get(), log.get(), packageManager.get());
    }

}
