/*
 * Splash screen that checks the app was started through ATTSplashStartupActivity, then waits for
 * the transfer service before moving on. onCreate reads and resets the START_LOCATION marker,
 * where only 1 counts as a proper start and any other value calls doRestartApp. It also enables
 * crash reporting when debug logging is off and records whether the remind-me notification
 * launched the app. onLauncherStarted polls connectToService on a background thread until both
 * mMobileContentTransfer and transferService are set, attaches any OTG device, then opens either
 * the user-consent screen or ATTOverviewTransferActivity and finishes.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.activities.util.ActivityHelper;
import com.minonia.mct.sdk.otg.OTGManager;

import io.fabric.sdk.android.Fabric;

@SuppressLint("Registered")
public class ATTRealSplashStartupActivity extends MctStartupActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences mStartLocationPrefs = getSharedPreferences(
				"PROPER_START_ACTIVITY", Context.MODE_PRIVATE);
		// A missing key reads as 0, so a first creation without the marker counts as improper.
		int mStartLocation = mStartLocationPrefs.getInt("START_LOCATION", 0);
		mLog.d(getLogTag().toString(),
						"ActivityTracer : PROPER_START_ACTIVITY : CURRENT START_LOCATION IS SET TO : " + mStartLocation);

		boolean properStart;
		if (mStartLocation == 1) {
			properStart = true;
		} else {
			properStart = false;
		}

		// Resetting to 0 means that if this activity is later created without
		// ATTSplashStartupActivity writing 1 first, for example after the process was terminated,
		// it is detected as an improper start.
		SharedPreferences.Editor prefsEditor = mStartLocationPrefs.edit();
		prefsEditor.putInt("START_LOCATION", 0);
		prefsEditor.commit();
		mLog.d(getLogTag().toString(), "ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :0");

		if (!properStart) {
			mLog.d(getLogTag().toString(), "ActivityTracer : IMPROPER START detected : RESTART after process was terminated");
			doRestartApp();
		}
		// Crash reporting is set up only when debug logging is disabled.
		if(!mLog.isDebugEnabled()) {
			Fabric.with(this, new Crashlytics());
		}
		setContentView(R.layout.splash_screen);

		Bundle args = getIntent().getExtras();
		// Defaults to "false" and becomes "true" only when the feature flag is on and the extras
		// carry remind_me_notification with id 1234; that notification is then cancelled.
		mDataCollectionWrapper.getCollection().getNpValues().putValue("notification_launch", "false");
		if (getResources().getBoolean(
				R.bool.remind_me_notification_enabled)
			&& args != null && args.containsKey("remind_me_notification")) {
			int notificationID = args.getInt("remind_me_notification");
			if (notificationID == 1234) {
				mDataCollectionWrapper.getCollection().getNpValues().putValue("notification_launch", "true");
				mLog.d(getLogTag().toString(),
						"setting notification_launch to true");
				// Cancel Notification from StatusBar
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationID);

			}

		}
	}

	@Override
	protected final void onLauncherStarted() {
		// A one-element array lets the anonymous Runnable replace the device after probing,
		// because a captured local variable must be effectively final.
		final UsbDevice[] device = {SyncDriveApplication.usbDevice};
		// Thread.sleep takes milliseconds. With a known device the first wait is 2 ms and each
		// retry waits 1 ms; otherwise the first wait is pairingTimeout and each retry waits half
		// of it.
		final int timeout = device[0] != null ? 2 : pairingTimeout;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int delay = timeout;
				while (true) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connectToService();
					if (mMobileContentTransfer != null && transferService != null) {
						// There are three OTG cases. A known iOS device is only set; another known
						// device is opened, then set; with no device, findOtgDevice probes for
						// one. Any exception shuts the app down through SyncDrive.shutdown.
						if (otgSupported) {
							if (device[0] != null && OTGManager.isIosDevice(device[0])) {
								try {
									mLog.d(LOG_TAG, "Found iOS Device(1): (MCTSDK-OTG)");
									final OTGManager otgManager = OTGManager.initialize(
											getBaseContext(), mLog, null);
									otgManager.setOtgDevice(device[0]);
								} catch (final Exception e) {
									SyncDrive
									.shutdown(getApplicationContext());
								}
							} else if (device[0] != null) {
								try {
									mLog.d(LOG_TAG, "Found Device(1): (MCTSDK-OTG)");
									final OTGManager otgManager = OTGManager.initialize(
											ATTRealSplashStartupActivity.this, mLog, null);
									otgManager.openDevice(device[0]);
									otgManager.setOtgDevice(device[0]);
								} catch (final Exception e) {
									SyncDrive
									.shutdown(getApplicationContext());
								}
							} else {
								try {
									mLog.d(LOG_TAG, "Probing Device: (MCTSDK-OTG)");
									device[0] = OTGManager
											.findOtgDevice(getApplicationContext());
									if (device[0] != null) {
										if (device[0] != null
												&& OTGManager.isIosDevice(device[0])) {
											mLog.d(LOG_TAG,
													"Found iOS Device(2): (MCTSDK-OTG)");
											OTGManager.initialize(
													getApplicationContext(), mLog, null)
											.setOtgDevice(device[0]);
										} else {
											mLog.d(LOG_TAG,
													"Found Device(2): (MCTSDK-OTG)");
											final OTGManager otgManager = OTGManager
													.initialize(
															getApplicationContext(),
															mLog, null);
											otgManager.setOtgDevice(device[0]);
											otgManager.openDevice(device[0]);
											// The OTG status "300" is recorded only for a probed
											// device that is not iOS.
											mDataCollectionWrapper.getCollection().getOtg().putString("status",
													"300");
										}
									}
								} catch (Exception e) {
									SyncDrive
									.shutdown(getApplicationContext());
								}
							}
						}

						// The consent screen is shown only when the feature flag is on and consent
						// has not yet been given; otherwise consent is saved automatically and the
						// landing screen opens.
						if (getResources().getBoolean(R.bool.user_consent_enabled)
								&& !isDcUserConsent()) {
							mLog.d(LOG_TAG, "Show User Consent screen.");
							ActivityHelper.launchActivityClearTop(ATTRealSplashStartupActivity.this,
									MCTUserConsentActivity.class);

						} else {
							mLog.d(LOG_TAG, "User Consent : Not enabled.");
							saveUserConsent(
									"dc_user_consent_allowed",
									"collect_data");
							ActivityHelper.launchActivityClearTop(ATTRealSplashStartupActivity.this,
									ATTOverviewTransferActivity.class);
						}
						// Finishing here ends the loop; until then, the thread keeps retrying with
						// no upper limit.
						finish();
						return;
					}
					// not bound yet: retry after half of the initial delay
					delay = timeout / 2;
				}
			}
		}).start();
	}

	@Override
	protected final Object getLogTag() {
		return "MCT_SplashPage";
	}
	
	@Override
	public void onResume() {
		// Every resume cancels notification 1234 when the feature flag is on; any exception is
		// logged and ignored.
		super.onResume();
		try {
			if (getResources().getBoolean(R.bool.remind_me_notification_enabled)) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1234);
			}
		} catch (Exception e) {
			mLog.d(LOG_TAG, "Exception while closing Notification : " + e.getMessage());
		}
	}
}
