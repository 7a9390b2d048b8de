/*
 * Shows download progress as completed and total counts, both in the progress bar and in the
 * progress dialog text.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$ShowDownloadProgressRunnable implements Runnable {
	
	final int completed;
	final int total;
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowDownloadProgressRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity, int completed, int total) {
		this.activity = abstractSelectDynamicContentActivity;
		
		this.completed = completed;
	    this.total = total;
	}

	@Override
	public void run() {
        // Both counts above 99 are shown as 100 of 100; e.g. 120 and 150 show 100 and 100, while
        // 40 and 150 show as given.
        if(completed > 99 && total > 99) {
            this.activity.setCurrentAndOverallProgress(true, 100, 100);
            this.activity.updateOrShowProgressDialog(String.format(this.activity.getString(R.string.dlg_downloading_progress_text), "100", "100"));
        } else {
            this.activity.setCurrentAndOverallProgress(true, completed, total);
            this.activity.updateOrShowProgressDialog(String.format(this.activity.getString(R.string.dlg_downloading_progress_text), String.valueOf(completed), String.valueOf(total)));
        }
    }
    
}
