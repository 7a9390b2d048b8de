package com.bridato.syncdrive.android.ui.application;

import com.minonia.android.auth.AuthenticationHelper;
import com.minonia.android.transport.http.HttpRequestHelper;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideHttpRequestHelper(Log, AuthenticationHelper)}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideHttpRequestHelperProvidesAdapter extends ProvidesBinding<HttpRequestHelper> {
    private Binding<Log> log;
    private Binding<AuthenticationHelper> authenticationHelper;
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideHttpRequestHelperProvidesAdapter(SyncDriveModule module) {
        super("com.minonia.android.transport.http.HttpRequestHelper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHttpRequestHelper");
        this.module = module;
        setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        authenticationHelper = (Binding<AuthenticationHelper>) linker.requestBinding("com.minonia.android.auth.AuthenticationHelper", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(log);
        getBindings.add(authenticationHelper);
    }

    @Override
    public final HttpRequestHelper get() {
        return module.provideHttpRequestHelper(log.get(), authenticationHelper.get());
    }
}
