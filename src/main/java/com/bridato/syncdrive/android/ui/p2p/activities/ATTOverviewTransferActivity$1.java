package com.bridato.syncdrive.android.ui.p2p.activities;

import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Closes the dialog it holds.
 */
class ATTOverviewTransferActivity$1
	implements android.view.View.OnClickListener
{

	/**
	 * The dialog must be set before a click happens.
	 */
	AlertDialog dialog;

	public final void onClick(View view)
	{
		dialog.dismiss();
	}
}
