package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * Progress message for the retrieval itself.
 */
class ClientDynamicInventorySelectionActivity$6$5 implements Runnable {
    final ClientDynamicInventorySelectionActivity$6 parentTask;

    ClientDynamicInventorySelectionActivity$6$5(ClientDynamicInventorySelectionActivity$6 clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.updateProgressDialogById(R.string.by);
    }
}
