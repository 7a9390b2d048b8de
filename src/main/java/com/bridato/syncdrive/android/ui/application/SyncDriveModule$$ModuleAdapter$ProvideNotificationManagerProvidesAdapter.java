package com.bridato.syncdrive.android.ui.application;

import android.app.NotificationManager;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideNotificationManager()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideNotificationManagerProvidesAdapter(SyncDriveModule module) {
        super("android.app.NotificationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNotificationManager");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final NotificationManager get() {
        return module.provideNotificationManager();
    }
}
