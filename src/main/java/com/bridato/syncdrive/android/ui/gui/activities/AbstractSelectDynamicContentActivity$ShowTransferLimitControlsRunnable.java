/*
 * Shows the controls and detail text and hides the empty view. The progress area is shown only
 * while pendingItemCount is above zero, and the select-all area only with size labels on and a
 * positive last transfer size; neither is hidden here.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class AbstractSelectDynamicContentActivity$ShowTransferLimitControlsRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowTransferLimitControlsRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void run() {
		this.activity.controlsContainer.setVisibility(View.VISIBLE);
		this.activity.detailTextView.setVisibility(View.VISIBLE);
		if(this.activity.pendingItemCount > 0) {
			this.activity.progressContainer.setVisibility(View.VISIBLE);
		}
		if(this.activity.hasSizeLabels && this.activity.lastTransferSize > 0) {
			this.activity.selectAllContainer.setVisibility(View.VISIBLE);
		}
		this.activity.emptyView.setVisibility(View.GONE);
	}
}
