package com.minonia.mct.android.ui.launcher;

import android.os.RemoteException;

import com.minonia.mct.sdk.otg.OTGManager;

/**
 * Finishes the session after an optional delay, stopping any OTG transfer first.
 */
class HeadlessMCTHelperRoot$17
implements Runnable {
    final HeadlessMCTHelperRoot root;
    final int delayMillis;

    HeadlessMCTHelperRoot$17(HeadlessMCTHelperRoot root, int delayMillis) {
        this.root = root;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        try {
            // A zero or negative delay skips sleeping.
            if (this.delayMillis > 0) {
                Thread.sleep(this.delayMillis);
            }
            if (this.root.serviceInterface != null) {
                try {
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Sending userFinished");
                    // The OTG manager is initialised on demand only to stop its transfer.
                    if (this.root.isMobileTransferAvailable()) {
                        OTGManager oTGManager = OTGManager.initialize(this.root.application.getApplicationContext(), this.root.logger, null);
                        if (oTGManager != null) {
                            oTGManager.stopTransfer();
                        }
                    }
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Sending userFinished");
                    this.root.serviceInterface.finish();
                    // The launcher stops only if finish() did not throw.
                    this.root.stopLauncherService();
                }
                catch (RemoteException remoteException) {
                    this.root.logger.error(HeadlessMCTHelperRoot.LOG_TAG, "Error mServiceInterface.userFinished()", remoteException, new Object[0]);
                }
            }
        }
        catch (InterruptedException interruptedException) {
            this.root.logger.error(HeadlessMCTHelperRoot.LOG_TAG, "Error mServiceInterface.userFinished()", interruptedException, new Object[0]);
        }
    }
}
