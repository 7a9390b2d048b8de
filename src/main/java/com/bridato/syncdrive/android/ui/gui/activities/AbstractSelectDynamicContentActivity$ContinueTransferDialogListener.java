/*
 * On a dialog click, cancels the dialog first and then starts the transfer through
 * confirmAndStartTransfer; the button id is ignored, so any button wired to this listener starts
 * it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class AbstractSelectDynamicContentActivity$ContinueTransferDialogListener implements DialogInterface.OnClickListener {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ContinueTransferDialogListener(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}
	    @Override
	    public void onClick(final DialogInterface dialog, final int id) {
	        dialog.cancel();
	        this.activity.confirmAndStartTransfer();
	    }
}
