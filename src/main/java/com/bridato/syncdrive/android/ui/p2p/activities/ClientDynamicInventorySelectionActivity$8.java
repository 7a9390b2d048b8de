package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Refreshes the view after selections are re-enabled.
 */
class ClientDynamicInventorySelectionActivity$8 implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$8(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.updateViewState();
    }
}
