/*
 * Shows or updates the progress dialog with the scanning-content text; no progress values or views
 * are changed.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$ShowScanningContentRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowScanningContentRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void run() {
		this.activity.updateOrShowProgressDialog(this.activity.getString(R.string.dlg_scanning_content_text));
	}
}
