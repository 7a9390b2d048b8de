package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Responder folder found; the waiting dialog is removed.
 */
class ClientDynamicInventorySelectionActivity$6$4 implements Runnable {
    final ClientDynamicInventorySelectionActivity$6 parentTask;

    ClientDynamicInventorySelectionActivity$6$4(ClientDynamicInventorySelectionActivity$6 clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.dismissProgressDialog();
    }
}
