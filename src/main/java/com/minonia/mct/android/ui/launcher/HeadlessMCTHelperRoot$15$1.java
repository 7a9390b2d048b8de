package com.minonia.mct.android.ui.launcher;

/**
 * Runs a background transfer with argument 0 for the start command.
 */
class HeadlessMCTHelperRoot$15$1
implements Runnable {
    final HeadlessMCTHelperRoot$15 receiver;

    HeadlessMCTHelperRoot$15$1(HeadlessMCTHelperRoot$15 receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Received command: calling startTransfer");
        this.receiver.root.startBackgroundTransfer(0);
    }
}
