package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.res.Resources;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.scope.ResourceManager;
import com.minonia.scope.ScopeHelper;

/**
 * Copies bundled resources, then decides on the main thread whether this device may pair or should
 * see a warning.
 */
class ClientContentTransferIntro$2$1 implements Runnable {
	
	final Resources resources;
	final ClientContentTransferIntro$2 listener;
	
	ClientContentTransferIntro$2$1(final ClientContentTransferIntro$2 listener, final Resources resources) {
		this.listener = listener;
		this.resources = resources;
	}
	
	@Override
	public void run() {
		final String filesDirPath = this.listener.activity.getFilesDir().getPath();
		final String dstPath = filesDirPath + "/Resources";
		final String wwwPath = dstPath + "/www";
		final ResourceManager resourceManager = new ResourceManager(filesDirPath,
				this.listener.activity.getBaseContext());
		// Assets must exist under files/Resources before ScopeHelper reads its www and destination
		// paths.
		resourceManager.copyAssetsIfMissing("Resources", 0);
		Boolean scopeServiceEnabled = Boolean.valueOf(this.resources.getBoolean(R.bool.ax));
		final String topicName = this.resources.getText(R.string.gi).toString();
		final String zoneName = this.resources.getText(R.string.gj).toString();
		// The check needs the flag plus a non-empty topic and zone; if any is missing the outcome
		// is a warning, not pairing.
		if ((scopeServiceEnabled.booleanValue()) && (topicName != null) && (zoneName != null)
				&& (!topicName.isEmpty()) && (!zoneName.isEmpty())) {
			final String mdn = this.listener.activity.manualMdn;
			// fall back to a fixed MDN when none was entered
			String mdnFormatted;
			if ((null != mdn) && (!mdn.isEmpty())) {
				mdnFormatted = mdn;
			} else {
				mdnFormatted = "5555550100";
			}
			final ScopeHelper sh = new ScopeHelper(this.listener.activity.getBaseContext(), wwwPath,
					dstPath, filesDirPath, mdnFormatted);
			// A failed initialize counts the same as an invalid device.
			if (sh.initialize()) {
				sh.runScopeCheck();
				if (ScopeHelper.checkDeviceValid()) {
					scopeServiceEnabled = Boolean.valueOf(true);
				} else {
					scopeServiceEnabled = Boolean.valueOf(false);
				}
			} else {
				scopeServiceEnabled = Boolean.valueOf(false);
			}
		} else {
			scopeServiceEnabled = Boolean.valueOf(false);
		}
		// The dialog opened by the click is dismissed on every path before the result is shown.
		this.listener.activity.dismissProgressDialog2();
		if (scopeServiceEnabled.booleanValue()) {
			this.listener.activity.launchClientPairingScreen();
		} else {
			this.listener.activity.showMessageDialog(this.listener.activity.getString(R.string.dS));
		}
	}
}
