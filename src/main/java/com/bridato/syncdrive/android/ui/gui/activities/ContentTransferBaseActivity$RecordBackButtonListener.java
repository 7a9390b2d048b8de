/*
 * Dialog button handler that sets "back_button" to "true" in the data-collection values.
 * AbandonTransferListener writes "false" to the same key.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class ContentTransferBaseActivity$RecordBackButtonListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$RecordBackButtonListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.mDataCollectionWrapper.getCollection().getNpValues().putValue("back_button", "true");
    }
}
