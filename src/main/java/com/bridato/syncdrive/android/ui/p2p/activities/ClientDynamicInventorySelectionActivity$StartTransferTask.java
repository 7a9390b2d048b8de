/*
 * Worker-thread body of startTransfer. It stores the selected items, filtered for the source OS,
 * in activity.selections, then either proceeds straight to handleTransfer or, while the inventory
 * is still partial, asks the source to finish early: in OTG mode by stopping the partial scan,
 * over Wi-Fi by requesting the selected categories. In that second case the transfer resumes from
 * finishInventoryRetrieval, which calls handleTransfer because startTransfer left
 * transferInProgress true.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;

class ClientDynamicInventorySelectionActivity$StartTransferTask implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$StartTransferTask(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        ArrayList<MctSelection> list = this.activity.filterSelections(this.activity.contentAdapter.getSelectedItems(), this.activity.sourceOs);
        this.activity.selections = list;
        // The static iosOtgTransfer flag is set by checkRequiredSize in iOS OTG mode, where the
        // transfer goes ahead without checking fullContentRetrieved.
        if (ClientDynamicInventorySelectionActivity.iosOtgTransfer) {
            this.activity.handleTransfer();
        } else if (this.activity.fullContentRetrieved.get()) {
            this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "have full content and transfer button is hit - launch transfer");
            this.activity.handleTransfer();
        } else {
            if (this.activity.isOtgModeActive()) {
                this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "transfer button is hit, but no content yet - OTG mode so take what we have a and tell source to stop scanning");
                OTGManager instance = OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null);
                if (instance != null) {
                    instance.stopPartialScan();
                }
            } else {
                this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "transfer button is hit, but no content yet - tell which categories we need");
                this.activity.requestUserInventory(list);
            }
            // content_selection is written as 1 only on this partial-inventory path;
            // finishInventoryRetrieval writes 0 once full content arrives.
            this.activity.mDataCollectionWrapper.getCollection().getFunctionalDuration().putInt("content_selection", 1);
        }
    }
}
