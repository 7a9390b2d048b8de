/*
 * OK handler of the low-battery OTG dialog: it logs the click and calls startInventoryRetrieval,
 * which resets transferInProgress and inventoryStarted and launches a new RetrievalTask thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

class ClientDynamicInventorySelectionActivity$LowBatteryOtgDialogRunnable$RetryRetrievalListener implements DialogInterface.OnClickListener {
    final ClientDynamicInventorySelectionActivity$LowBatteryOtgDialogRunnable parentTask;

    ClientDynamicInventorySelectionActivity$LowBatteryOtgDialogRunnable$RetryRetrievalListener(ClientDynamicInventorySelectionActivity$LowBatteryOtgDialogRunnable clientDynamicInventorySelectionActivity$1) {
        this.parentTask = clientDynamicInventorySelectionActivity$1;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parentTask.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "ActivityTracer : OTG_PAIRING BATTERY LOW WARNING status: OK Clicked");
        // The click arrives on the UI thread, but the retrieval itself runs on the thread started
        // here.
        this.parentTask.activity.startInventoryRetrieval();
    }
}
