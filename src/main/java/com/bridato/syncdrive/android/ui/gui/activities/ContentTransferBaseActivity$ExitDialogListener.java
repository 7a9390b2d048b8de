/*
 * Exit confirmation handler. It shows an "Exiting" toast and then either finishes only this
 * activity or shuts down the application.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

class ContentTransferBaseActivity$ExitDialogListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;
    final boolean finishOnExit;

    ContentTransferBaseActivity$ExitDialogListener(ContentTransferBaseActivity contentTransferBaseActivity, boolean finishOnExit) {
        this.activity = contentTransferBaseActivity;
        this.finishOnExit = finishOnExit;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Toast.makeText(this.activity.getApplicationContext(), "Exiting", Toast.LENGTH_SHORT).show();
        // finishOnExit is fixed at construction. True closes just this screen, and false calls
        // SyncDrive.shutdown on the activity.
        if (this.finishOnExit) {
            this.activity.finish();
        } else {
            SyncDrive.shutdown(this.activity);
        }
    }
}
