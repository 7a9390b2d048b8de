/*
 * Posted by RetrievalTask when an iOS OTG backup did not deliver full content; on the UI thread it
 * closes the progress dialog and then shows the failure dialog whose strings were picked from
 * OTGManager's last error.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

class ClientDynamicInventorySelectionActivity$RetrievalTask$BackupFailed implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$RetrievalTask$BackupFailed(ClientDynamicInventorySelectionActivity$RetrievalTask retrievalTask, String title, String message) {
        this.parentTask = retrievalTask;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        this.parentTask.activity.dismissProgressDialog();
        ClientDynamicInventorySelectionActivity.showBackupFailedDialog(this.parentTask.activity, this.title, this.message, true);
    }
}
