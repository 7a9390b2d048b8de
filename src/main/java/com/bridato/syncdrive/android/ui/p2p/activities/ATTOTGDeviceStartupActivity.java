/*
 * Handles a launch caused by attaching a USB device: it stores the device from the launching
 * intent for later screens, starts ATTSplashStartupActivity only when this activity is the task
 * root or isLgeDevice() is true, and always finishes itself.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

@SuppressLint("Registered")
public class ATTOTGDeviceStartupActivity extends RootActivity {

	protected final static String logTag = ATTOTGDeviceStartupActivity.class.getSimpleName();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d(logTag, "USB Device Launch");

		// Save the device for later
		UsbDevice usbDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// This static field is read later by ATTSplashStartupActivity,
		// ATTRealSplashStartupActivity and ATTOverviewTransferActivity, so it must be set before
		// any of them starts.
		SyncDriveApplication.usbDevice = usbDevice;

		// always close this activity after opening main activity
		boolean shouldIResume = isLgeDevice();
		if (isTaskRoot() || shouldIResume) {
			startActivity(new Intent(this, ATTSplashStartupActivity.class));
		}

		finish();
		return;
	}
}
