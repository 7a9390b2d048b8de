/*
 * Closes the progress dialog on the UI thread; finishInventoryRetrieval posts it from the
 * retrieval worker once full content has arrived.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

class ClientDynamicInventorySelectionActivity$DismissProgressRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$DismissProgressRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.dismissProgressDialog();
    }
}
