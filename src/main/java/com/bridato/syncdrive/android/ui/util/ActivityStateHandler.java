package com.bridato.syncdrive.android.ui.util;

import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Per-activity record of whether the activity is in the foreground; BaseActivity takes a fresh one
 * for each created activity.
 */
public class ActivityStateHandler {

    private final Log mLog;
    private boolean mResumed;

    @Inject
    public ActivityStateHandler(Log log) {
        mLog = log;
    }

    public void setResumed(boolean resumed) {
        mLog.d("ActivityStateHandler", "setResumed(%b)", resumed);
        mResumed = resumed;
    }

    public boolean isResumed() {
        return mResumed;
    }
}
