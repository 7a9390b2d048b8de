/*
 * Routes a launch to its next screen: the real splash screen when a USB iOS device is attached or
 * no restart class name is held in SyncDriveApplication.cachePath, otherwise the class named
 * there, falling back to the splash screen if it cannot be loaded. Before starting it, it writes
 * START_LOCATION = 1 into the PROPER_START_ACTIVITY preferences.
 * MCTRealGenericSplashStartupActivity reads and clears that flag to tell a launch that came
 * through here from one that did not.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class MCTGenericSplashStartupActivity extends RootActivity{

	protected final static String logTag = MCTGenericSplashStartupActivity.class.getSimpleName();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// In order to start the right activity if we are restarting the OEM application.
		String restartClassName = SyncDriveApplication.cachePath;

		Class<?> nextActivityClass = null;
		Intent intentToLaunch;

		// usbDevice is set by MCTOTGDeviceStartupActivity from the USB attach intent before it
		// starts this activity.
		if (SyncDriveApplication.usbDevice != null && OTGManager.isIosDevice(SyncDriveApplication.usbDevice)) {

			mLog.debug(logTag, "AMT-LAUNCH USB STARTING " + MCTRealGenericSplashStartupActivity.class);
			nextActivityClass = MCTRealGenericSplashStartupActivity.class;
			intentToLaunch = new Intent(this, nextActivityClass);

		} else if(restartClassName == null || restartClassName.isEmpty()){

			mLog.debug(logTag, "AMT-LAUNCH STARTING " + MCTRealGenericSplashStartupActivity.class);
			nextActivityClass = MCTRealGenericSplashStartupActivity.class;
			intentToLaunch = new Intent(this, nextActivityClass);

		} else {

			try {
				// If the class cannot be found, nextActivityClass falls back to the splash
				// activity.
				nextActivityClass = Class.forName(restartClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				nextActivityClass = MCTRealGenericSplashStartupActivity.class;
			}

			mLog.debug(logTag, "AMT-LAUNCH RE-STARTING " + nextActivityClass);
			intentToLaunch = new Intent(this, nextActivityClass);

		}

		// Both flags bring an existing instance of the target forward instead of stacking a new
		// copy.
		intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// persist the target start location to PROPER_START_ACTIVITY
		SharedPreferences startPrefs = getSharedPreferences("PROPER_START_ACTIVITY", Context.MODE_PRIVATE);
		SharedPreferences.Editor startPreferencesEditor = startPrefs.edit();
		// The value 1 means the next screen was reached through this launcher; commit writes
		// synchronously, so the flag is stored before the target activity reads it.
		startPreferencesEditor.putInt("START_LOCATION", 1);
		startPreferencesEditor.commit();
		mLog.debug(logTag,"ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :" + 1);

		// start the target activity
		startActivity(intentToLaunch);
		// Finishing keeps this routing screen out of the back stack.
		finish();
	}
}
