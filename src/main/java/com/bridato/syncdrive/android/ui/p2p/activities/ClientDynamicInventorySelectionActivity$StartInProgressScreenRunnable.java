package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Final step of a successful preparation: OTG updates stop before moving on to the in-progress
 * screen, which replaces this one.
 */
class ClientDynamicInventorySelectionActivity$StartInProgressScreenRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$StartInProgressScreenRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.dismissProgressDialog();
        this.activity.unsubscribeOtg();
        this.activity.startActivityAndFinish(ClientInProgressActivity.class);
    }
}
