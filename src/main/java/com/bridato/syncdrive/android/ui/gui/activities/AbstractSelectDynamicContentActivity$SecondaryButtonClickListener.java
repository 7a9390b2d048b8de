/*
 * Opens the activity's try-later dialog whenever the secondary button is clicked; the clicked view
 * is not used.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class AbstractSelectDynamicContentActivity$SecondaryButtonClickListener implements View.OnClickListener {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$SecondaryButtonClickListener(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void onClick(View v) {
		this.activity.showTryLaterDialog();
	}
}
