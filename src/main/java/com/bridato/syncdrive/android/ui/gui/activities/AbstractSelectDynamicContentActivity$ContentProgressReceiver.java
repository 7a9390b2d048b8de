/*
 * Forwards every broadcast it receives to the activity's static handleTransferIntent with the
 * owning activity and the intent; the Context argument is not used.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AbstractSelectDynamicContentActivity$ContentProgressReceiver extends BroadcastReceiver {
	
	final AbstractSelectDynamicContentActivity activity; 
	
	AbstractSelectDynamicContentActivity$ContentProgressReceiver(AbstractSelectDynamicContentActivity abstractSelectDynamicContentActivity) {
		this.activity = abstractSelectDynamicContentActivity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		AbstractSelectDynamicContentActivity.handleTransferIntent(this.activity, intent);
	}
};
