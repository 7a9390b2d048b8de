/*
 * UI-thread step of handleTransfer: it refreshes the view, records every adapter item filtered for
 * the source OS into the data collection, then runs the storage check in
 * continueTransferAfterContentRetrieved.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.p2p.DataCollectionPopulator;
import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;

class ClientDynamicInventorySelectionActivity$HandleTransferRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$HandleTransferRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        this.activity.dismissProgressDialog();
        this.activity.updateViewState();
        // Built from getAllItems rather than the selected items, so the data collection receives
        // the whole inventory; the selected items are recorded later by updateSelections.
        ArrayList<MctSelection> filterSelections = this.activity.filterSelections(this.activity.contentAdapter.getAllItems(), this.activity.sourceOs);
        this.activity.setSessionType(this.activity.fileShareActive);
        this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "About to populate all items from adapter...");
        new DataCollectionPopulator(this.activity.mDataCollectionWrapper.getCollection(), filterSelections, this.activity.mLog).addContents();
        // finishInventoryRetrieval calls handleTransfer only while transferInProgress is true, so
        // after this reset a new transfer needs another press of the button, which sets the flag
        // again in startTransfer.
        if (!ClientDynamicInventorySelectionActivity.continueTransferAfterContentRetrieved(this.activity)) {
            this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "INVENTORY RETRIEVAL Transfer size limit - Cannot continue TRANSFER, PROBABLY NEED TO DESELECT SOMETHING.. WAITING...");
            this.activity.transferInProgress.set(false);
        }
    }
}
