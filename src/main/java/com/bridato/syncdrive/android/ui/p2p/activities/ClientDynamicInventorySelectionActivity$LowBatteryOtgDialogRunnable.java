/*
 * Shows a non-cancelable information dialog with title, message and one positive button labelled
 * with string fG; pressing it retries inventory retrieval through RetryRetrievalListener.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

class ClientDynamicInventorySelectionActivity$LowBatteryOtgDialogRunnable implements Runnable {
    /**
     * run reads title, message and activity straight from these mutable fields, so they must be
     * set before the runnable is posted.
     */
    String title;
    String message;
    ClientDynamicInventorySelectionActivity activity;

    @Override
    public void run() {
        this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "showLowBatteryMessageOtg - TARGET");
        DialogDetails dialogDetails = new DialogDetails(this.activity, MessageType.INFORMATION, this.title, this.message, this.activity.getString(R.string.fG), null);
        dialogDetails.setPositiveListener(new ClientDynamicInventorySelectionActivity$LowBatteryOtgDialogRunnable$RetryRetrievalListener(this));
        android.app.Dialog dialog = DialogFactory.createAlertDialog(dialogDetails);
        // Back press and outside touch cannot close the dialog, which leaves the OK button and its
        // restart of retrieval.
        dialog.setCancelable(false);
        dialog.show();
    }
}
