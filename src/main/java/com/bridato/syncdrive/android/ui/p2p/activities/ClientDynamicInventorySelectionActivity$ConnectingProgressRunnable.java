/*
 * Posted to the UI thread by startTransfer; it sets the progress dialog text to string bz while
 * StartTransferTask runs on a worker thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class ClientDynamicInventorySelectionActivity$ConnectingProgressRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$ConnectingProgressRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.updateProgressDialogById(R.string.bz);
    }
}
