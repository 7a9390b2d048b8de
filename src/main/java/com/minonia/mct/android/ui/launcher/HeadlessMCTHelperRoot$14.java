package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On transfer completion it restores SMS state only if the warning was shown, then clears the flag
 * so it is not reset twice.
 */
class HeadlessMCTHelperRoot$14
extends BroadcastReceiver {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$14(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received broadcast TRANSFER_COMPLETED");
        if (this.root.smsWarningShown) {
            HeadlessMCTHelperRoot.resetSmsWarning(this.root);
            this.root.smsWarningShown = false;
        }
    }
}
