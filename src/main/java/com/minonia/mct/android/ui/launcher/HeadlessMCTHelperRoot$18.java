package com.minonia.mct.android.ui.launcher;

import android.os.RemoteException;

/**
 * Calls stop on the service off the caller thread; with no interface nothing happens.
 */
class HeadlessMCTHelperRoot$18
implements Runnable {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$18(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void run() {
        try {
            if (this.root.serviceInterface != null) {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Sending cancelTransfer (1)");
                this.root.serviceInterface.stop();
                return;
            }
            return;
        }
        catch (RemoteException remoteException) {
            this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Exception in cancelTransfer");
            return;
        }
    }
}
