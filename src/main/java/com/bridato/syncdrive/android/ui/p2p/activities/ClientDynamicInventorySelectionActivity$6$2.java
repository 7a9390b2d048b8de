package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;

/**
 * Tells the user to open the app on the source while waiting for the responder folder.
 */
class ClientDynamicInventorySelectionActivity$6$2 implements Runnable {
    final ClientDynamicInventorySelectionActivity$6 parentTask;

    ClientDynamicInventorySelectionActivity$6$2(ClientDynamicInventorySelectionActivity$6 clientDynamicInventorySelectionActivity$6) {
        this.parentTask = clientDynamicInventorySelectionActivity$6;
    }

    @Override
    public void run() {
        this.parentTask.activity.updateOrShowProgressDialog(this.parentTask.activity.getString(R.string.bs, this.parentTask.activity.appLabel));
    }
}
