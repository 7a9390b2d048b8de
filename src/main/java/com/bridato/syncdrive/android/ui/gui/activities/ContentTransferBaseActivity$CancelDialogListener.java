/*
 * Dialog button handler that cancels the dialog, which runs any cancel listener set on it before
 * the dialog is removed.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class ContentTransferBaseActivity$CancelDialogListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$CancelDialogListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
