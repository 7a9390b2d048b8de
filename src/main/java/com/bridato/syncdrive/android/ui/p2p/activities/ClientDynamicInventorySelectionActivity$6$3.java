package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Shown when the responder folder never appears; no retrieval follows.
 */
class ClientDynamicInventorySelectionActivity$6$3 implements Runnable {
    final ClientDynamicInventorySelectionActivity$6 parentTask;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$6$3(ClientDynamicInventorySelectionActivity$6 clientDynamicInventorySelectionActivity$6, String str, String str2) {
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
