package com.bridato.syncdrive.android.model.application;

/**
 * Posts and clears the application's notifications.
 */
public interface NotificationCreator {

    void showCrashNotification();
}
