/*
 * Switches the progress dialog to string by just before RetrievalTask starts the inventory
 * retrieval, on every path where the OTG device has not been removed.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class ClientDynamicInventorySelectionActivity$RetrievalTask$RetrievalProgress implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;

    ClientDynamicInventorySelectionActivity$RetrievalTask$RetrievalProgress(ClientDynamicInventorySelectionActivity$RetrievalTask clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.updateProgressDialogById(R.string.by);
    }
}
