/*
 * Shows the iOS OTG notice that RetrievalTask requests through showMediaEncryptedIosOtg when
 * retrieval succeeded with last error -188. The dialog cannot be cancelled, and its single OK
 * button hands control to FinishRetrievalListener, so inventory retrieval is finished only after
 * the user acknowledges the notice.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

class ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;
    final String title;
    final String message;

    ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity, String title, String message) {
        this.activity = clientDynamicInventorySelectionActivity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "showMediaEncryptedIosOtg - TARGET");
        DialogDetails dialogDetails = new DialogDetails(this.activity, MessageType.INFORMATION, this.title, this.message, this.activity.getString(R.string.fG), null);
        dialogDetails.setPositiveListener(new ClientDynamicInventorySelectionActivity$MediaEncryptedDialogRunnable$FinishRetrievalListener(this));
        // Resets the shared static progressMessage to null before the dialog is created.
        ClientDynamicInventorySelectionActivity.clearLastDialogMessage(null);
        android.app.Dialog dialog = DialogFactory.createAlertDialog(dialogDetails);
        // Without this, closing the dialog by back press would bypass the listener and
        // finishInventoryRetrieval would not run for this retrieval.
        dialog.setCancelable(false);
        dialog.show();
    }
}
