/*
 * Supplies AuthenticationStorage from three linked inputs: the Context, the Log and a Boolean
 * bound under the name refreshAuthEnabled. attach resolves all three keys and getDependencies
 * reports them. get reads each binding in the parameter order of provideAuthenticationStorage and
 * then calls it.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.Context;

import com.minonia.auth.AuthenticationStorage;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideAuthenticationStorage(Context, Log, boolean)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideAuthenticationStorageProvidesAdapter extends ProvidesBinding<AuthenticationStorage> {

    private final SyncDriveModule module;

    private Binding<Context> context;
    private Binding<Log> log;
    /**
     * Held as a boxed Boolean because graph keys name object types; get unboxes it before calling
     * the module.
     */
    private Binding<Boolean> refreshAuthEnabled;

    public SyncDriveModule$$ModuleAdapter$ProvideAuthenticationStorageProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.auth.AuthenticationStorage", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAuthenticationStorage");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        // The qualifier in the key must match the Named value on the providing side exactly; a
        // different name resolves to a different binding.
        refreshAuthEnabled = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=refreshAuthEnabled)/java.lang.Boolean", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(log);
        getBindings.add(refreshAuthEnabled);
    }

    @Override
    public final AuthenticationStorage get() {
        // booleanValue unboxes the flag, so a null from the refreshAuthEnabled binding throws
        // NullPointerException here instead of reaching the module.
        return module.provideAuthenticationStorage(context.get(), log.get(), refreshAuthEnabled.get().booleanValue());
    }

}
