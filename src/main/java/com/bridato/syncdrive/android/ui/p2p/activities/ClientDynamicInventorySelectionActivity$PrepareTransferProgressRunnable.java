/*
 * Sets the progress dialog text while a transfer is prepared, using string bK in iOS OTG mode and
 * bJ otherwise; continueTransferAfterContentRetrieved posts it once the size check allows the
 * transfer.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

class ClientDynamicInventorySelectionActivity$PrepareTransferProgressRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$PrepareTransferProgressRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.updateProgressDialogById(this.activity.isIosOtgActive() ? R.string.bK : R.string.bJ);
    }
}
