package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.application.NotificationCreator;

import dagger.internal.ProvidesBinding;

/**
 * A {@link Binding} implementation for {@link SyncDriveModule#provideNotificationCreator()}.
 */
public final class SyncDriveModule$$ModuleAdapter$ProvideNotificationCreatorProvidesAdapter extends ProvidesBinding<NotificationCreator> {
    private final SyncDriveModule module;

    public SyncDriveModule$$ModuleAdapter$ProvideNotificationCreatorProvidesAdapter(SyncDriveModule module) {
        super("com.bridato.syncdrive.android.model.application.NotificationCreator", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNotificationCreator");
        this.module = module;
        setLibrary(true);
    }

    @Override
    public final NotificationCreator get() {
        return module.provideNotificationCreator();
    }
}
