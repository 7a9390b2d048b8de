/*
 * Dialog button handler whose onClick takes no action. It gives a button a listener without adding
 * any behaviour of its own.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class ContentTransferBaseActivity$NoOpDialogListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$NoOpDialogListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
