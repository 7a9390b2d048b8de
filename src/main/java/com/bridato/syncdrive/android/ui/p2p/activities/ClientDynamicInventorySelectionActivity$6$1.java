package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * Progress message shown while looking for the OTG responder folder.
 */
class ClientDynamicInventorySelectionActivity$6$1 implements Runnable {
    final ClientDynamicInventorySelectionActivity$6 parentTask;

    ClientDynamicInventorySelectionActivity$6$1(ClientDynamicInventorySelectionActivity$6 clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.updateProgressDialogById(R.string.br);
    }
}
