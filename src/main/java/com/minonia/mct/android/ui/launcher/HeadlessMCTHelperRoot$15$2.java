package com.minonia.mct.android.ui.launcher;

/**
 * Starts target mode with the QR code taken from the command intent.
 */
class HeadlessMCTHelperRoot$15$2
implements Runnable {
    final HeadlessMCTHelperRoot$15 receiver;
    final String qrCode;

    HeadlessMCTHelperRoot$15$2(HeadlessMCTHelperRoot$15 receiver, String qrCode) {
        this.receiver = receiver;
        this.qrCode = qrCode;
    }

    @Override
    public void run() {
        // The QR code is written to the info log in full.
        this.receiver.root.logger.info(HeadlessMCTHelperRoot.LOG_TAG, "LauncherIntentService.MCT_COMMAND_START_TARGET_MODE_ID  qrCode= " + this.qrCode);
        this.receiver.root.startTargetMode(this.qrCode);
    }
}
