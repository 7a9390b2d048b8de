/*
 * Launcher trampoline that chooses the next activity, writes the START_LOCATION marker that
 * ATTRealSplashStartupActivity checks, forwards a remind-me notification id, and finishes. An
 * attached iOS USB device goes to the splash screen, a saved class name restarts that activity,
 * and anything else goes to the splash screen.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class ATTSplashStartupActivity extends RootActivity {

	protected final static String logTag	= ATTSplashStartupActivity.class.getSimpleName();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pick where to start: a USB device launch, the last saved activity, or the splash screen
		Intent newIntent = null;
		UsbDevice usbDevice = SyncDriveApplication.usbDevice;
		// cachePath is treated here as a fully qualified activity class name for Class.forName.
		String savedClass = SyncDriveApplication.cachePath;
		Bundle intentExtras = getIntent().getExtras();

		// setup for a new activity launch
		if(usbDevice != null && OTGManager.isIosDevice(usbDevice))
		{
			mLog.d(logTag, "AMT-LAUNCH USB STARTING " + ATTRealSplashStartupActivity.class);
			newIntent = new Intent(this, ATTRealSplashStartupActivity.class);
		}
		// else we are restarting the last activity
		else if (savedClass != null && !savedClass.isEmpty()) {
			Class<?> returnClass = null;
			try {
				// If the class is not found, returnClass stays null and the splash screen is
				// started instead.
				returnClass = Class.forName(savedClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			mLog.d(logTag, "AMT-LAUNCH RE-STARTING " + returnClass);
			newIntent = new Intent(this, returnClass != null ? returnClass : ATTRealSplashStartupActivity.class);
		}
		else { // otherwise start at the splash screen
			mLog.d(logTag, "AMT-LAUNCH STARTING " + ATTRealSplashStartupActivity.class);
			newIntent = new Intent(this, ATTRealSplashStartupActivity.class);
		}

		// CLEAR_TOP and REORDER_TO_FRONT bring an existing instance forward instead of stacking a
		// duplicate.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                           Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Bundle bundle = null;
		if(intentExtras != null)
		{
			// getInt returns 0 for a missing key, so only an explicit 1234 is forwarded.
			int alarmNotificationIdFromIntentExtras = intentExtras.getInt("remind_me_notification");

			if(alarmNotificationIdFromIntentExtras == 1234)
			{
				mLog.d(logTag, "Setting the remind me notification as present in the original intent");
				bundle = new Bundle();
				bundle.putInt("remind_me_notification", alarmNotificationIdFromIntentExtras);
				newIntent.putExtras(bundle);
			}
		}


		// Save the start location
		SharedPreferences mStartLocationPrefs = getSharedPreferences("PROPER_START_ACTIVITY", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mStartLocationPrefs.edit();
		// commit() writes synchronously, so the value 1 is stored before the next activity reads
		// and resets it.
		prefsEditor.putInt("START_LOCATION", 1);
		prefsEditor.commit();
		mLog.d(logTag, "ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :1");
		startActivity(newIntent);
		finish();
	}
}
