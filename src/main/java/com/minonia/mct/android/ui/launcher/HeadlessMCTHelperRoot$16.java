package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * On launcher stop it broadcasts transfer complete and clears the pending upload flag.
 */
class HeadlessMCTHelperRoot$16
extends BroadcastReceiver {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$16(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Stopping the launcher Service");
        Intent completeIntent = new Intent("com.minonia.mct.android.ui.transfer_complete");
        MCTBroadcastManager.getInstance(this.root.context);
        MCTBroadcastManager.sendBroadcast(completeIntent);
        HeadlessMCTHelperRoot.dcUploadPending = false;
    }
}
