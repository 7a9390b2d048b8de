/*
 * Resets current and overall progress to 0 with the flag false, then shows or updates the progress
 * dialog with the downloading text.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$ShowDownloadingRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowDownloadingRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void run() {
		this.activity.setCurrentAndOverallProgress(false, 0, 0);
		this.activity.updateOrShowProgressDialog(this.activity.getString(R.string.dlg_downloading_text));
	}
}
