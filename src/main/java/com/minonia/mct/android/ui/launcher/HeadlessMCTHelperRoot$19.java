package com.minonia.mct.android.ui.launcher;

import android.os.RemoteException;

/**
 * Calls stopTransfer on the service; failures are only logged, and with no interface nothing
 * happens.
 */
class HeadlessMCTHelperRoot$19
implements Runnable {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$19(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void run() {
        try {
            if (this.root.serviceInterface != null) {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Sending stopTransfer (2)");
                this.root.serviceInterface.stopTransfer();
                return;
            }
            return;
        }
        catch (RemoteException remoteException) {
            this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Exception in stopTransfer");
            return;
        }
    }
}
