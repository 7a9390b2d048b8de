package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

/**
 * Receive button handler; it marks the receiver flow and may run a delayed device check before
 * pairing.
 */
class ClientContentTransferIntro$2 implements View.OnClickListener {
	
	final ClientContentTransferIntro activity;
	
	ClientContentTransferIntro$2(final ClientContentTransferIntro activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final View v) {
		RootActivity.isSenderFlow = false;
		RootActivity.isReceiverFlow = true;
		MctUpdateBroadcast.buildAndSendEvent(activity.getApplicationContext(),
				3, null, null, null);
		if ((this.activity.mApiConfigManager.isPermissionCheckEnabled())
				&& (!this.activity.mPermissionManager.hasPermissions(this.activity, PermissionConstant.RECEIVE_PERMISSIONS))) {
			// Returns through request code 7, which re-enters launchClientPairingScreen without
			// the scope check below.
			this.activity.mActivityLauncher.launchPermissionActivity(this.activity,
					7, 1,
					true);
		} else {
			final Resources res = this.activity.getResources();
			// With this flag off, pairing starts at once; with it on, the check runs 250 ms later
			// behind a progress dialog.
			if (!Boolean.valueOf(res.getBoolean(R.bool.c)).booleanValue()) {
				this.activity.launchClientPairingScreen();
			} else {
				this.activity.showProgressDialogById(R.string.gw);
				final Handler scopeInitializer = new Handler();
				scopeInitializer.postDelayed(new ClientContentTransferIntro$2$1(this, res), 250);
			}
		}
	}
}
