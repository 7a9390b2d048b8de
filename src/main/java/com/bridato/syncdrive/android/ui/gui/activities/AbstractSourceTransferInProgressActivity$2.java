package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;

/**
 * Shows the transfer-cancelled warning, whose only action shuts the app down.
 */
class AbstractSourceTransferInProgressActivity$2 implements Runnable
{

	final AbstractSourceTransferInProgressActivity activity;

	AbstractSourceTransferInProgressActivity$2(AbstractSourceTransferInProgressActivity abstractsourcetransferinprogressactivity)
	{
		activity = abstractsourcetransferinprogressactivity;
	}

	@Override
    public void run()
	{
		((AbstractSourceTransferInProgressActivity)activity).mLog.debug("AbstractSourceTransferInProgressActivity", "showConnectionLostDialog - SOURCE");
		String title = activity.getString(R.string.transfer_cancelled_title);
		String content = activity.getString(R.string.transfer_cancelled_message);
		AbstractSourceTransferInProgressActivity$2$1 listener = new AbstractSourceTransferInProgressActivity$2$1(this);
		// The null entries leave out the optional arguments, and the closing false is passed
		// straight to showAlert.
		AlertDialogUtil.showAlert(MessageType.WARNING, activity.mDialogFactory, activity, title, content, null, null, activity.getString(R.string.ok_button), listener, null, false);
	}
}
