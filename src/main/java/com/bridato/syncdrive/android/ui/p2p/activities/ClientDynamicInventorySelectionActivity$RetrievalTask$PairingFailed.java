/*
 * Posted by RetrievalTask when waiting for the OTG responder folder fails and the device was not
 * removed; it closes the progress dialog, then shows the pairing-failed dialog. By then status 301
 * has been written to the data collection's OTG section.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

class ClientDynamicInventorySelectionActivity$RetrievalTask$PairingFailed implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$RetrievalTask$PairingFailed(ClientDynamicInventorySelectionActivity$RetrievalTask retrievalTask, String title, String message) {
        this.parentTask = retrievalTask;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        this.parentTask.activity.dismissProgressDialog();
        ClientDynamicInventorySelectionActivity.showPairingFailedDialog(this.parentTask.activity, this.title, this.message, true);
    }
}
