package com.bridato.syncdrive.android.model.application;

import android.content.Context;
import android.content.Intent;

import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Registered by SyncDrive for ACTION_TIME_CHANGED and ACTION_TIMEZONE_CHANGED: takes new time
 * stamps so later time checks start from the changed clock.
 */
public class TimeChangeReceiver extends InjectedBroadcastReceiver {

    @Inject
    TimeChange mTimeChange;

    @Inject
    Log mLog;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        mLog.d("TimeChangeReceiver", "onReceive(%s), clock shift %d ms", intent.getAction(), mTimeChange.getClockShift());
        mTimeChange.updateTimestamps();
    }
}
