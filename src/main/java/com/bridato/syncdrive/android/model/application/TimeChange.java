package com.bridato.syncdrive.android.model.application;

import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the wall-clock and elapsed-time stamps taken at the last start or clock change, so a jump
 * of the device clock can be told apart from time that really passed.
 */
@Singleton
public class TimeChange {

    static final String WALL_TIME = "time_change_wall_time";
    static final String ELAPSED_TIME = "time_change_elapsed_time";

    private final Log mLog;
    private final PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    public TimeChange(Log log, PreferencesEndPoint preferencesEndPoint) {
        mLog = log;
        mPreferencesEndPoint = preferencesEndPoint;
    }

    /**
     * Returns how far the wall clock moved apart from the elapsed time since the stamps were last
     * taken (0 when no stamps exist yet).
     */
    public long getClockShift() {
        long wall = mPreferencesEndPoint.getPreferences().getLong(WALL_TIME, 0L);
        long elapsed = mPreferencesEndPoint.getPreferences().getLong(ELAPSED_TIME, 0L);
        if (wall == 0L) {
            return 0L;
        }
        return (System.currentTimeMillis() - wall) - (android.os.SystemClock.elapsedRealtime() - elapsed);
    }

    public void updateTimestamps() {
        long wall = System.currentTimeMillis();
        long elapsed = android.os.SystemClock.elapsedRealtime();
        mLog.d("TimeChange", "updateTimestamps(%d, %d)", wall, elapsed);
        mPreferencesEndPoint.getPreferences().edit().putLong(WALL_TIME, wall).putLong(ELAPSED_TIME, elapsed).apply();
    }
}
