package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Responder folder found; the waiting dialog is removed.
 */
class ClientDynamicInventorySelectionActivity$RetrievalTask$ResponderFound implements Runnable {
    final ClientDynamicInventorySelectionActivity$RetrievalTask parentTask;

    ClientDynamicInventorySelectionActivity$RetrievalTask$ResponderFound(ClientDynamicInventorySelectionActivity$RetrievalTask clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.dismissProgressDialog();
    }
}
