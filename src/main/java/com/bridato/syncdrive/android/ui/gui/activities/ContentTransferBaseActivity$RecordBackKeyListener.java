/*
 * Key handler for a dialog that records "back_button" as "true" whenever the back key reaches it.
 * It consumes every other key.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ContentTransferBaseActivity$RecordBackKeyListener implements DialogInterface.OnKeyListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$RecordBackKeyListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key other than back returns true, so the dialog takes no default action for it.
        // Back triggers on both its down and up events, so the value is written twice with the
        // same result.
        boolean result = true;
        // Returning false lets the dialog still handle back
        // normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.activity.mDataCollectionWrapper.getCollection().getNpValues().putValue("back_button", "true");
            result = false;
        }
        return result;
    }
}
