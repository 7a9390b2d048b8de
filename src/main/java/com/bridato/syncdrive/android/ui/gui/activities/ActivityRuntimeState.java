/*
 * Holds two app-wide flags in one injected singleton: whether connectivity warnings may be shown,
 * and whether an MCT activity is active. Each setter, and the connectivity getter, logs through
 * the injected Log with the caller passed in. The fields are volatile, so a write from one thread
 * is visible to reads on any other.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityRuntimeState {
    private volatile boolean connectivityWarningAllowed = true;
    private volatile boolean inMctActivity = false;
    private final Log log;

    @Inject
    public ActivityRuntimeState(Log log) {
        this.log = log;
    }

    public final void setConnectivityWarningAllowed(Object activity, boolean allowed) {
        this.log.debug("ActivityRuntimeState", "setAllowConnectivityWarnings(%s, %b)", activity, Boolean.valueOf(allowed));
        this.connectivityWarningAllowed = allowed;
    }

    public final boolean isConnectivityWarningAllowed() {
        boolean value = this.connectivityWarningAllowed;
        this.log.debug("ActivityRuntimeState", "isConnectivityWarningAllowed: %b", Boolean.valueOf(value));
        return value;
    }

    /**
     * The stored flag is written here but never read in this class.
     */
    public final void setInMctActivity(Object activity, boolean inMctActivity) {
        this.log.debug("ActivityRuntimeState", "setInMctActivity(%s, %b)", activity, Boolean.valueOf(inMctActivity));
        this.inMctActivity = inMctActivity;
    }
}
