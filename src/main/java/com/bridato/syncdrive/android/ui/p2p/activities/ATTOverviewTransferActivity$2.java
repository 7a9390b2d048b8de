package com.bridato.syncdrive.android.ui.p2p.activities;

import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Closes the dialog, then restarts the app flow through the activity.
 */
class ATTOverviewTransferActivity$2
	implements View.OnClickListener
{

	AlertDialog dialog;
	ATTOverviewTransferActivity activity;

	public final void onClick(View view)
	{
		dialog.dismiss();
		// The dialog is dismissed first, so the restart does not leave it showing.
		activity.doRestartApp();
	}
}
