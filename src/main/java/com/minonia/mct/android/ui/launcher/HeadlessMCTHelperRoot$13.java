/*
 * Receives the default-SMS-app check broadcast, stores its boolean result on the shared root, then
 * wakes one thread waiting on the root's lock so it can read that result.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadlessMCTHelperRoot$13
extends BroadcastReceiver {
    HeadlessMCTHelperRoot root;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received broadcast default app check");
        // A missing extra reads as false.
        this.root.smsWarningShown = intent.getBooleanExtra("BroadcastDefaultSmsAppCheckResult", false);
        synchronized (this.root.lock) {
            // notify must run while holding the lock's monitor, hence the synchronized block; it
            // wakes only a single waiter.
            this.root.lock.notify();
            return;
        }
    }
}
