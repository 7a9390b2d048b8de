/*
 * Splash screen that must be reached through MCTGenericSplashStartupActivity. onCreate reads and
 * clears the START_LOCATION flag and calls doRestartApp when it was not 1. It also records whether
 * the launch came from the reminder notification. onLauncherStarted runs a background thread that
 * keeps calling connectToService until the transfer objects are ready. It then attaches a USB
 * device when OTG is supported, refreshes the configuration and picks the next screen: upgrade,
 * intro or consent.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.mct.sdk.otg.OTGManager;

/**
 * Splash activity started by MCTGenericSplashStartupActivity.
 * 
 */

@SuppressLint("Registered")
public class MCTRealGenericSplashStartupActivity extends MctStartupActivity {

    /**
     * Polling thread created in onLauncherStarted; it ends only by returning after it has
     * navigated away.
     */
    Thread splashThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the start location from PROPER_START_ACTIVITY
        SharedPreferences startPrefs = getSharedPreferences("PROPER_START_ACTIVITY", Context.MODE_PRIVATE);
        // A missing key reads as 0, which counts as an improper start.
        int startLocation = startPrefs.getInt("START_LOCATION",0);
        mLog.debug(getLogTag().toString(),"ActivityTracer : PROPER_START_ACTIVITY : CURRENT START_LOCATION IS SET TO : " + startLocation);
        boolean properStart = false;
        if(startLocation == 1){
            properStart = true;
        }

        SharedPreferences.Editor startPreferencesEditor = startPrefs.edit();
        // Cleared right away so a later recreation of this screen that did not pass through the
        // generic launcher, such as after the process was killed, reads 0 and restarts.
        startPreferencesEditor.putInt("START_LOCATION", 0);
        startPreferencesEditor.commit();
        mLog.debug(getLogTag().toString(),"ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :" + 0);

        if(!properStart){
            mLog.debug(getLogTag().toString(),"ActivityTracer : IMPROPER START detected : RESTART after process was terminated");

            // onCreate does not return here; the layout and notification handling below still run
            // after doRestartApp.
            doRestartApp();
        }


        setContentView(R.layout.mct_splash);

        // Defaults to false and becomes true only for a launch from reminder notification id 1234
        // while the feature flag is enabled.
        mDataCollectionWrapper.getCollection().getNpValues().putValue(
                "notification_launch", "false");
        Bundle bun = getIntent().getExtras();
        boolean isFeatureEnabled = this.getResources().getBoolean(R.bool.remind_me_notification_enabled);
        // All three conditions are needed, so the feature resource being false ignores the
        // notification extra completely.
        if (isFeatureEnabled && bun != null && bun.containsKey("remind_me_notification")) {
            int notificationId = bun.getInt("remind_me_notification");
            // remind me notification id
            if (notificationId == 1234) {
                mDataCollectionWrapper.getCollection().getNpValues().putValue(
                        "notification_launch", "true");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification that opened this screen is removed from the shade.
                notificationManager.cancel(notificationId);
            }
        }

    }

    @Override
    protected final void onLauncherStarted() {
        // A one-element array lets the Runnable replace the device found by probing, which a
        // captured local variable could not do.
        final UsbDevice[] devices = {SyncDriveApplication.usbDevice};
        int tempPairingTimeout = pairingTimeout;
        if(devices[0] != null) {
            tempPairingTimeout = 2;
        }
        final int initialDelay = tempPairingTimeout;

        splashThread = new Thread(new Runnable() {

            @Override
            public void run() {

                int delay = initialDelay;

                // There is no retry limit; the loop ends only by returning from one of the
                // navigation paths.
                while(true) {

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, so the thread goes on to connect without
                        // waiting out the delay.
                        e.printStackTrace();
                    }
                    connectToService();

                    if (mMobileContentTransfer != null && transferService != null) {
                        if (otgSupported) {
                            // iOS devices get only setOtgDevice; other devices are also passed to
                            // attachDevice first.
                            if (devices[0] != null && OTGManager.isIosDevice(devices[0])) {
                                try {
                                    mLog.debug(LOG_TAG, "Found iOS Device(1): (MCTSDK-OTG)");
                                    OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
                                    otgManager.setOtgDevice(devices[0]);

                                } catch (Exception e) {
                                    // A failed OTG setup finishes all activities and shuts the app
                                    // down through SyncDrive.shutdown.
                                    finishAllActivities();
                                    SyncDrive.shutdown(getApplicationContext());
                                }


                            } else if (devices[0] != null) {
                                try {
                                    mLog.debug(LOG_TAG, "Found Device(1): (MCTSDK-OTG)");
                                    OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
                                    otgManager.attachDevice(devices[0]);
                                    otgManager.setOtgDevice(devices[0]);
                                } catch (Exception e) {

                                    finishAllActivities();
                                    SyncDrive.shutdown(getApplicationContext());
                                }

                            } else {

                                try {
                                    mLog.debug(LOG_TAG, "Probing Device: (MCTSDK-OTG)");
                                    // With no device from the launch intent, a device is probed
                                    // for, and any device found is kept in devices[0] for later
                                    // passes.
                                    devices[0] = OTGManager.findOtgDevice(getApplicationContext());
                                    if (devices[0] != null) {

                                        if (devices[0] != null && OTGManager.isIosDevice(devices[0])) {
                                            mLog.debug(LOG_TAG, "Found iOS Device(2): (MCTSDK-OTG)");
                                            OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
                                            otgManager.setOtgDevice(devices[0]);
                                        } else {
                                            mLog.debug(LOG_TAG, "Found Device(2): (MCTSDK-OTG)");
                                            OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
                                            otgManager.attachDevice(devices[0]);
                                            otgManager.setOtgDevice(devices[0]);
                                            // The OTG "status" value is written only on this
                                            // probed, non-iOS path.
                                            mDataCollectionWrapper.getCollection().getOtg().putString("status", "300");
                                        }
                                    }
                                } catch (Exception e) {

                                    SyncDrive.shutdown(getApplicationContext());
                                }
                            }
                        }

                        // a configuration that disables this client opens the upgrade screen
                        Intent upgrade = mSyncDrive.refreshConfig();
                        if (upgrade != null) {
                            startActivity(upgrade);
                            // Returning ends the thread, so nothing after the upgrade check runs
                            // when an upgrade screen is shown.
                            finish();
                            return;
                        }

                        // Share mode is set by MCTFileSharingActivity; the consent screen is
                        // skipped, and consent is stored and recorded as "no" unless already
                        // given.
                        if (SyncDriveApplication.fileShareContent != null
                            && SyncDriveApplication.fileShareContent.isFileShareMode()){
                            mLog.debug(LOG_TAG, "No User Consent : File Share");
                            if(!isDcUserConsent()){
                                saveUserConsent("dc_user_consent_allowed", "no");
                                // Post the event now
                                recordUserConsent("no");
                            }
                            startActivityAndFinish(MobileContentTransferIntro.class);

                        }else{
                            // The consent screen appears only when the user_consent_enabled
                            // resource is true and consent has not been given yet; otherwise
                            // consent is saved as "collect_data".
                            if (getResources().getBoolean(R.bool.user_consent_enabled) && !isDcUserConsent()) {
                                mLog.debug(LOG_TAG, "Show User Consent screen.");
                                startActivityAndFinish(MCTUserConsentActivity.class);
                            } else {
                                mLog.debug(LOG_TAG, "User Consent : Not enabled/Allowed.");
                                saveUserConsent("dc_user_consent_allowed", "collect_data");
                                startActivityAndFinish(MobileContentTransferIntro.class);
                            }
                        }
                        // The explicit finish and return end the polling loop once a next screen
                        // has been started.
                        finish();
                        return;
                    }

                    // Integer division: an initial delay of 2 gives a retry delay of 1, and a
                    // delay of 1 gives 0.
                    delay = initialDelay/2;
                }
            }

        });

        splashThread.start();

    }

    @Override
    protected final Object getLogTag() {
        return "MCT_SplashPage";
    }
}
