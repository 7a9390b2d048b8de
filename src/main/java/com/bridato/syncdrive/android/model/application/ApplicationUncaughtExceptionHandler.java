package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.minonia.storage.preferences.PreferencesEndPoint;

/**
 * Process-wide handler set by SyncDrive: marks the application as crashed (read back at the next
 * start), clears its notifications, and passes the exception on to the previous handler.
 */
public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mPrevious;
    private final NotificationCreator mNotificationCreator;
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final ApiConfigManager mApiConfigManager;

    public ApplicationUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous,
            NotificationCreator notificationCreator, PreferencesEndPoint preferencesEndPoint,
            ApiConfigManager apiConfigManager) {
        mPrevious = previous;
        mNotificationCreator = notificationCreator;
        mPreferencesEndPoint = preferencesEndPoint;
        mApiConfigManager = apiConfigManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            mPreferencesEndPoint.getPreferences().edit().putBoolean("applicationCrashed", true).commit();
            mApiConfigManager.setApplicationState(ApplicationState.CRASHED);
            mNotificationCreator.showCrashNotification();
        } finally {
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, ex);
            }
        }
    }
}
