/*
 * Puts the screen into its scanning layout. showReadyState runs first, and the controls, detail
 * text and header visibility are set afterwards, so they take effect over any setting it makes for
 * those views; the header then shows the scanning-device message.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

import com.bridato.syncdrive.android.ui.R;

class AbstractSelectDynamicContentActivity$ShowScanningInProgressRunnable implements Runnable {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ShowScanningInProgressRunnable(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void run() {
		this.activity.mLog.d("MCT-UI-AbstractSelectDynamicContent", "showScanningInProgress()");
		this.activity.showReadyState();
		this.activity.controlsContainer.setVisibility(View.VISIBLE);
		this.activity.detailTextView.setVisibility(View.GONE);
		this.activity.headerTextView.setVisibility(View.VISIBLE);
		this.activity.headerTextView.setText(this.activity.getResources().getString(R.string.dlg_info_scanning_device_text));
	}
}
