package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

/**
 * Dialog button handler that always dismisses the dialog, then runs handleCancel only when
 * runOnCancel was set at construction.
 */
class ContentTransferBaseActivity$9 implements DialogInterface.OnClickListener {
    final /* synthetic */ ContentTransferBaseActivity this$0;
    final /* synthetic */ boolean val$runOnCancel;

    ContentTransferBaseActivity$9(ContentTransferBaseActivity contentTransferActivity, boolean z) {
        this.this$0 = contentTransferActivity;
        this.val$runOnCancel = z;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Cancelling first means the dialog is gone even when handleCancel is skipped.
        dialog.cancel();
        if (this.val$runOnCancel) {
            this.this$0.handleCancel();
        }
    }
}
