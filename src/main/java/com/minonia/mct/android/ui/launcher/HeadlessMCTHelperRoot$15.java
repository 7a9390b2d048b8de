package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * Command receiver that dispatches on COMMAND_ID; unknown or missing ids (default 0) are ignored.
 */
class HeadlessMCTHelperRoot$15
extends BroadcastReceiver {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$15(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra("COMMAND_ID", 0)) {
            default: {
                return;
            }
            case 1: {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Category Selection");
                String stringExtra = intent.getStringExtra("CATEGORY_SELECTION");
                if (stringExtra != null) {
                    // The filter is still applied before content is retrieved; only a log notes
                    // the possible partial transfer.
                    if (!this.root.contentRetrieved) {
                        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Media is not retrieved yet, this could be a partial transfer");
                    }
                    this.root.applyCategoryFilter("hide", stringExtra);
                    this.root.sendInventoryContentsBroadcast();
                    return;
                }
                MctUpdateBroadcast.sendEventWithDetail(this.root.context, 24, "Invalid Content Selection parameter");
                return;
            }
            case 2: {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Start Transfer");
                if (!this.root.isTransferRunning()) {
                    // run() executes on the receiver thread itself, so startBackgroundTransfer
                    // blocks onReceive.
                    new Thread(new HeadlessMCTHelperRoot$15$1(this)).run();
                    return;
                }
                this.root.logger.warn(HeadlessMCTHelperRoot.LOG_TAG, "Transfer is running, not started again");
                return;
            }
            case 10: {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Start Partial Transfer");
                if (!this.root.isTransferRunning()) {
                    String stringExtra = intent.getStringExtra("PARTIAL_TRANSFER_EXTRA");
                    // A null or empty selection is ignored without any event.
                    if (stringExtra == null) return;
                    if (stringExtra.length() <= 0) return;
                    this.root.startPartialTransfer(stringExtra);
                    return;
                }
                this.root.logger.warn(HeadlessMCTHelperRoot.LOG_TAG, "Transfer is running, not started again");
                return;
            }
            case 3: {
                this.root.stopTransfer();
                return;
            }
            case 4: {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Resume Transfer");
                // Resume does not check isTransferRunning, unlike start.
                this.root.startBackgroundTransfer(0);
                return;
            }
            case 5: {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Cancel Transfer");
                // A running transfer is stopped; otherwise it is cancelled.
                if (this.root.isTransferRunning()) {
                    this.root.stopTransfer();
                    return;
                }
                this.root.cancelTransfer();
                return;
            }
            case 8: {
                this.root.releaseContentTransfer();
                return;
            }
            case 11: {
                this.root.broadcastSessionId();
                return;
            }
            case 6: {
                String stringExtra = intent.getStringExtra("TARGET_MODE");
                if (stringExtra != null) {
                    // start() runs target mode on a new thread.
                    new Thread(new HeadlessMCTHelperRoot$15$2(this, stringExtra)).start();
                    return;
                }
                MctUpdateBroadcast.sendEventWithDetail(this.root.context, 27, "Invalid QR Code parameter");
                return;
            }
            // Command 7 falls through to the processing-complete broadcast after the switch.
            case 7: 
        }
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: Processing Complete");
        intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
        intent.putExtra("LAUNCHER_DC_EVENT_ID", 1);
        MCTBroadcastManager.getInstance(this.root.context);
        MCTBroadcastManager.sendBroadcast(intent);
    }
}
