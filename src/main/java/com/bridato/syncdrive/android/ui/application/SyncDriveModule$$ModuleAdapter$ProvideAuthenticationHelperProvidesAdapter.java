/*
 * Supplies an AuthenticationHelper built from an AuthenticationStorage. The linker first calls
 * attach, which looks up the storage binding. getDependencies then reports that binding so the
 * graph can validate it, and get asks it for a storage instance and hands that to
 * provideAuthenticationHelper.
 */
package com.bridato.syncdrive.android.ui.application;

import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.auth.AuthenticationStorage;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideAuthenticationHelper(AuthenticationStorage)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideAuthenticationHelperProvidesAdapter extends ProvidesBinding<AuthenticationHelper> {

    private final SyncDriveModule module;

    /**
     * Null until attach runs; get dereferences it, so calling get before linking throws
     * NullPointerException.
     */
    private Binding<AuthenticationStorage> authenticationStorage;

    public SyncDriveModule$$ModuleAdapter$ProvideAuthenticationHelperProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.auth.AuthenticationHelper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAuthenticationHelper");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        authenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.minonia.auth.AuthenticationStorage", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only getBindings is filled; injectMembersBindings stays empty because a provides method
        // has no injected fields of its own.
        getBindings.add(authenticationStorage);
    }

    @Override
    public final AuthenticationHelper get() {
        return module.provideAuthenticationHelper(authenticationStorage.get());
    }

}
