package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

/**
 * Send button handler; it marks the sender flow and clears the receiver flag before anything else.
 */
class ClientContentTransferIntro$1 implements View.OnClickListener {
	
	final ClientContentTransferIntro activity;
	
	ClientContentTransferIntro$1(final ClientContentTransferIntro activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View v) {
		RootActivity.isReceiverFlow = false;
		RootActivity.isSenderFlow = true;
		MctUpdateBroadcast.buildAndSendEvent(activity.getApplicationContext(),
				4, null, null, null);
		// The permission screen is shown only when checking is enabled and a send permission is
		// missing; it reports back with request code 6.
		if ((this.activity.mApiConfigManager.isPermissionCheckEnabled())
				&& (!this.activity.mPermissionManager.hasPermissions(this.activity, PermissionConstant.SEND_PERMISSIONS))) {
			this.activity.mActivityLauncher.launchPermissionActivity(this.activity,
					6, 1,
					true);
		} else {
			this.activity.startServerFlow();
		}
	}
}
