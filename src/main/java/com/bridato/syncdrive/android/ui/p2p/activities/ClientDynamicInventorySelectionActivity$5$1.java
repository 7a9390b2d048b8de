package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

/**
 * OK on the encrypted-media notice resumes the normal success path.
 */
class ClientDynamicInventorySelectionActivity$5$1 implements DialogInterface.OnClickListener {
    final ClientDynamicInventorySelectionActivity$5 parentTask;

    ClientDynamicInventorySelectionActivity$5$1(ClientDynamicInventorySelectionActivity$5 clientDynamicInventorySelectionActivity$5) {
        this.parentTask = clientDynamicInventorySelectionActivity$5;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parentTask.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "ActivityTracer : OTG_PAIRING MEDIA ENCRYPTED WARNING status: OK Clicked");
        ClientDynamicInventorySelectionActivity.finishInventoryRetrieval(this.parentTask.activity);
    }
}
