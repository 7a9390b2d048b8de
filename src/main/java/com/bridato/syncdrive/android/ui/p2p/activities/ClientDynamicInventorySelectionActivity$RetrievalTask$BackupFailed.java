package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Shown for a failed iOS OTG backup with the chosen error text.
 */
class ClientDynamicInventorySelectionActivity$RetrievalTask$BackupFailed implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$RetrievalTask$BackupFailed(ClientDynamicInventorySelectionActivity$RetrievalTask clientDynamicInventorySelectionActivity$6, String str, String str2) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
        this.title = str;
        this.message = str2;
    }

    @Override
    public void run() {
        this.parentTask.activity.dismissProgressDialog();
        ClientDynamicInventorySelectionActivity.showBackupFailedDialog(this.parentTask.activity, this.title, this.message, true);
    }
}
