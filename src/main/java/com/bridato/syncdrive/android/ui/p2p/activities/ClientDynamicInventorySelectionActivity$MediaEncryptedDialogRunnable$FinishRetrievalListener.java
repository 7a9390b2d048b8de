/*
 * OK handler of the iOS OTG media-encrypted dialog: after logging, it calls
 * finishInventoryRetrieval, which takes the success path because fullContentRetrieved was true
 * when RetrievalTask requested the dialog.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;

class ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable$FinishRetrievalListener implements DialogInterface.OnClickListener {
    final ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable parentTask;

    ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable$FinishRetrievalListener(ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable clientDynamicInventorySelectionActivity$5) {
        this.parentTask = clientDynamicInventorySelectionActivity$5;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parentTask.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "ActivityTracer : OTG_PAIRING MEDIA ENCRYPTED WARNING status: OK Clicked");
        // Here finishInventoryRetrieval runs on the UI thread, unlike the direct call from
        // RetrievalTask on its worker thread.
        ClientDynamicInventorySelectionActivity.finishInventoryRetrieval(this.parentTask.activity);
    }
}
