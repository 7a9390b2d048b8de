package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

/**
 * OK listener for the transfer-cancelled dialog. Dismissing it shuts down the whole app.
 */
class AbstractSourceTransferInProgressActivity$2$1
        implements DialogInterface.OnClickListener
{

    final AbstractSourceTransferInProgressActivity$2 owner;

    AbstractSourceTransferInProgressActivity$2$1(AbstractSourceTransferInProgressActivity$2 runnable)
    {
        owner = runnable;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        SyncDrive.shutdown(owner.activity.getApplicationContext());
    }
}
