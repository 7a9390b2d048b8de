/*
 * First progress text of the Android OTG path: RetrievalTask posts it right after initializing
 * OTGManager and before checking for an active responder folder.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class ClientDynamicInventorySelectionActivity$RetrievalTask$WaitingProgress implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;

    ClientDynamicInventorySelectionActivity$RetrievalTask$WaitingProgress(ClientDynamicInventorySelectionActivity$RetrievalTask clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.updateProgressDialogById(R.string.br);
    }
}
