/*
 * Calls updateViewState on the UI thread; finishInventoryRetrieval posts it from the retrieval
 * worker after enabling selection, so the view reflects the full inventory.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

class ClientDynamicInventorySelectionActivity$UpdateViewStateRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$UpdateViewStateRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.updateViewState();
    }
}
