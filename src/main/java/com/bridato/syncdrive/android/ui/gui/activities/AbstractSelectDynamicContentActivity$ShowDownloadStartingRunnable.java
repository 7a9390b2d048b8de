/*
 * Shows or updates the progress dialog with the download-starting text, without changing any
 * progress values.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$ShowDownloadStartingRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowDownloadStartingRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void run() {
		this.activity.updateOrShowProgressDialog(this.activity.getString(R.string.dlg_download_starting_text));
	}
}
