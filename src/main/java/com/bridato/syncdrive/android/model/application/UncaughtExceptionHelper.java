package com.bridato.syncdrive.android.model.application;

import android.content.SharedPreferences;

import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the last uncaught exception of the process (its stack trace) until the crash report that
 * carries it (data-collection error 1003) has been uploaded.
 */
@Singleton
public class UncaughtExceptionHelper {

    static final String KEY = "uncaught_exception";

    private final Log mLog;
    private final PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    public UncaughtExceptionHelper(Log log, PreferencesEndPoint preferencesEndPoint) {
        mLog = log;
        mPreferencesEndPoint = preferencesEndPoint;
    }

    /**
     * Chains a handler in front of the current default one that stores the exception first.
     */
    public void installHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                setUncaughtException(ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public void setUncaughtException(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        mLog.e("UncaughtExceptionHelper", "uncaught exception: %s", ex);
        // commit, not apply: the process is about to die
        getPrefs().edit().putString(KEY, trace.toString()).commit();
    }

    /** The stored stack trace, or null when no crash is waiting to be reported. */
    public String getUncaughtException() {
        return getPrefs().getString(KEY, null);
    }

    public void clearUncaughtException() {
        getPrefs().edit().remove(KEY).apply();
    }

    private SharedPreferences getPrefs() {
        return mPreferencesEndPoint.getPreferences();
    }
}
