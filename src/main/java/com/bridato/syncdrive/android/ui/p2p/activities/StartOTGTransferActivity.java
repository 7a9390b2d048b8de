/*
 * Starts an OTG transfer by broadcasting its start action from onCreate, then finishes itself on
 * the first onResume, so it shows only briefly. The empty onBackPressed ignores back presses in
 * the meantime.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class StartOTGTransferActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.X);

		final Intent startTransferIntent = new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER");
		MCTBroadcastManager.getInstance(this);
		MCTBroadcastManager.sendBroadcast(startTransferIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		finish();
	}

	@Override
	public void onBackPressed() {
	}
}
