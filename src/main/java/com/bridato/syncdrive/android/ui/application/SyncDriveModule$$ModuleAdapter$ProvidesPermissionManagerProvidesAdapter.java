/*
 * Builds the PermissionManager singleton from seven graph bindings: the permission request
 * factory, the two compat wrappers, a handler factory, a Log, the Context and the
 * NotificationManager. attach() requests each key from the Linker and stores the returned binding
 * in a field. getDependencies() lists the same seven, and get() resolves them all and forwards
 * them positionally to providesPermissionManager(). attach() has to finish before get(), because
 * until then every dependency field is null.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.NotificationManager;
import android.content.Context;

import com.bridato.syncdrive.android.model.permission.ActivityCompat;
import com.bridato.syncdrive.android.model.permission.ContextCompat;
import com.bridato.syncdrive.android.model.permission.HandlerFactory;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class SyncDriveModule$$ModuleAdapter$ProvidesPermissionManagerProvidesAdapter extends ProvidesBinding<PermissionManager> {
    /**
     * Each dependency field holds a linker-supplied binding set in attach(). Its value is fetched
     * only when get() runs.
     */
    private Binding<PermissionRequestFactory> permissionRequestFactory;
    private Binding<ContextCompat> contextCompat;
    private Binding<ActivityCompat> activityCompat;
    private Binding<HandlerFactory> handlerFactory;
    private Binding<Log> log;
    private Binding<Context> context;
    private Binding<NotificationManager> notificationManager;
    private final SyncDriveModule module;

    @Override
    public final PermissionManager get() {
        // Arguments follow the provider's parameter order. The ContextCompat, ActivityCompat and
        // PermissionRequestFactory resolved here are singletons from their own adapters in this
        // module, so they are the shared instances.
        return module.providesPermissionManager(permissionRequestFactory.get(), contextCompat.get(), activityCompat.get(), handlerFactory.get(), log.get(), context.get(), notificationManager.get());
    }

    public SyncDriveModule$$ModuleAdapter$ProvidesPermissionManagerProvidesAdapter(SyncDriveModule module) {
        super("com.bridato.syncdrive.android.model.permission.PermissionManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionManager");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final void attach(Linker linker) {
        // Every key here is a bare class name with no qualifier, so each dependency must be bound
        // unqualified somewhere in the graph.
        permissionRequestFactory = (Binding<PermissionRequestFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", SyncDriveModule.class, getClass().getClassLoader());
        contextCompat = (Binding<ContextCompat>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.ContextCompat", SyncDriveModule.class, getClass().getClassLoader());
        activityCompat = (Binding<ActivityCompat>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.ActivityCompat", SyncDriveModule.class, getClass().getClassLoader());
        handlerFactory = (Binding<HandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.HandlerFactory", SyncDriveModule.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        // The same Context key is requested by the preferences and target SDK version adapters, so
        // all of them resolve to one Context binding.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        notificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> async) {
        // This list must mirror attach(): every binding requested there is added so that Dagger's
        // graph check covers all seven inputs.
        bindings.add(permissionRequestFactory);
        bindings.add(contextCompat);
        bindings.add(activityCompat);
        bindings.add(handlerFactory);
        bindings.add(log);
        bindings.add(context);
        bindings.add(notificationManager);
    }
}
