/*
 * Dialog button listener that cancels the dialog on any click and then, only if runOnCancel was
 * set at construction, calls the activity's handleCancel.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class ContentTransferBaseActivity$HandleCancelListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;
    final boolean runOnCancel;

    ContentTransferBaseActivity$HandleCancelListener(ContentTransferBaseActivity contentTransferActivity, boolean runOnCancel) {
        this.activity = contentTransferActivity;
        this.runOnCancel = runOnCancel;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Cancelling first means the dialog is dismissed before handleCancel runs.
        dialog.cancel();
        if (this.runOnCancel) {
            this.activity.handleCancel();
        }
    }
}
