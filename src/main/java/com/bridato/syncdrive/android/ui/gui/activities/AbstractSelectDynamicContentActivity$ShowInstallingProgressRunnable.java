/*
 * Shows or updates the progress dialog with the installing text, passing count as its one format
 * argument; count is fixed when the runnable is built.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$ShowInstallingProgressRunnable implements Runnable {
	
	final int count;
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowInstallingProgressRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity, int count) {
		this.activity = abstractSelectDynamicContentActivity;
		this.count = count;
	}

	@Override
	public void run() {
        this.activity.updateOrShowProgressDialog(String.format(this.activity.getString(R.string.dlg_installing_progress_text), String.valueOf(this.count)));
    }
}
