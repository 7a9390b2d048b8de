package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;

/**
 * Shows the connection-lost dialog on the UI thread. Its only button is OK, and a null negative
 * label means no second button.
 */
class AbstractSourceTransferInProgressActivity$1 implements Runnable
{

	final AbstractSourceTransferInProgressActivity activity;

	AbstractSourceTransferInProgressActivity$1(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity)
	{
		activity = abstractsourcetransferinprogressactivity;
	}

	@Override
    public void run()
	{
		((AbstractSourceTransferInProgressActivity)activity).mLog.debug("AbstractSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
		String title = activity.getString(R.string.connection_lost_title);
		String message = activity.getString(R.string.connection_lost_message);
		DialogDetails dialogdetails = new DialogDetails(activity, MessageType.INFORMATION, title, message, activity.getString(R.string.ok_button), null);
		dialogdetails.setIconEnabled(false);
		dialogdetails.setPositiveListener(new AbstractSourceTransferInProgressActivity$1$1(this));
		// The dialog is built by the injected factory, so mDialogFactory must be set before this
		// runs.
		android.support.v7.app.AlertDialog alertdialog = activity.mDialogFactory.createAlertDialog(dialogdetails);
		alertdialog.show();
		// The activity is notified only after show, so the callback runs with the dialog already
		// on screen.
		activity.onConnectionLostShown();
	}
}
