package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Shown when the responder folder never appears; no retrieval follows.
 */
class ClientDynamicInventorySelectionActivity$RetrievalTask$PairingFailed implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$RetrievalTask$PairingFailed(ClientDynamicInventorySelectionActivity$RetrievalTask clientDynamicInventorySelectionActivity$6, String str, String str2) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
        this.title = str;
        this.message = str2;
    }

    @Override
    public void run() {
        this.parentTask.activity.dismissProgressDialog();
        ClientDynamicInventorySelectionActivity.showPairingFailedDialog(this.parentTask.activity, this.title, this.message, true);
    }
}
