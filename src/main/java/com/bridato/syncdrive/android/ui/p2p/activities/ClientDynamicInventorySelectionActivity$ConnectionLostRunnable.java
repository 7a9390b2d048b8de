/*
 * Posted by finishInventoryRetrieval, which picks the title and message by OTG or Wi-Fi mode, so
 * the failure dialog is always built on the UI thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * Failure dialog for retrieval: reports the connection loss as a status and then shows the
 * connection-lost message.
 */
class ClientDynamicInventorySelectionActivity$ConnectionLostRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$ConnectionLostRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity, String title, String message) {
        this.activity = clientDynamicInventorySelectionActivity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // The progress dialog is closed first so it does not stay on screen behind the failure
        // dialog.
        this.activity.dismissProgressDialog();
        this.activity.notifyStatus(this.activity.getString(R.string.cu));
        ClientDynamicInventorySelectionActivity.showConnectionLostDialog(this.activity, this.title, this.message, true);
    }
}
