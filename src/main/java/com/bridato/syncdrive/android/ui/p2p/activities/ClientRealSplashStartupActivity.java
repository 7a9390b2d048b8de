/*
 * Serves as the real splash screen. It reads a shared preference flag to tell a launch through
 * ClientSplashStartupActivity from a start after the process was terminated, and calls
 * doRestartApp in the second case. When the launcher-started callback fires, it waits
 * pairingTimeout and then looks for a USB OTG device, either from the launching intent or by
 * probing, and connects it through OTGManager. An exception during that setup triggers application
 * shutdown. It then moves on to ClientContentTransferIntro.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class ClientRealSplashStartupActivity extends MctStartupActivity {

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("PROPER_START_ACTIVITY", Context.MODE_PRIVATE);
        // Defaults to 0 when the key is absent, and 0 counts as an improper start.
        int startLocation = preferences.getInt("START_LOCATION", 0);
        mLog.debug(getLogTag().toString(), "ActivityTracer : PROPER_START_ACTIVITY : CURRENT START_LOCATION IS SET TO : " + startLocation);
        // Only a start through ClientSplashStartupActivity sets START_LOCATION to 1
        boolean restartOfApplicationDetected = true;
        if (startLocation == 1) {
            restartOfApplicationDetected = false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Resetting to 0 means each launch must set the flag again. A later re-creation of this
        // activity that bypasses the launcher activity reads 0 and is treated as a restart.
        editor.putInt("START_LOCATION", 0);
        // commit writes synchronously, so the reset is stored before doRestartApp runs.
        editor.commit();
        mLog.debug(getLogTag().toString(), "ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :0");
        if (restartOfApplicationDetected) {
            mLog.debug(getLogTag().toString(), "ActivityTracer : IMPROPER START detected : RESTART after process was terminated");
            doRestartApp();
        }
        setContentView(R.layout.M);

    }

    @Override
    protected final void onLauncherStarted() {
        // The runnable runs on the creating thread's looper after pairingTimeout milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without OTG support all device handling is skipped and only the intro screen is
                // started.
                if (otgSupported) {
                    UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A device passed in the launch intent is used directly. iOS devices are
                    // connected without prepareDevice, while other devices are prepared before
                    // connecting.
                    if (device != null && OTGManager.isIosDevice(device)) {
                        try {
                            Log.d(LOG_TAG, "Found iOS Device(1): (MCTSDK-OTG)");
                            OTGManager proxy = OTGManager.initialize(getApplicationContext(), mLog, null);
                            proxy.connectDevice(device);
                        } catch (Exception e1) {
                            SyncDrive.shutdown(
                                    getApplicationContext());
                        }
                    } else {
                        if (device != null) {
                            try {
                                Log.d(LOG_TAG, "Found Device(1): (MCTSDK-OTG)");
                                OTGManager otgManager = OTGManager.initialize(getApplicationContext(),
                                        mLog, null);
                                otgManager.prepareDevice(device);
                                otgManager.connectDevice(device);
                            } catch (Exception e) {
                                SyncDrive.shutdown(
                                        getApplicationContext());
                            }
                        } else {
                            try {
                                Log.d(LOG_TAG, "Probing Device: (MCTSDK-OTG)");
                                // With no device in the intent, findOtgDevice probes for one; if
                                // it returns null, nothing is connected.
                                UsbDevice probedDevice = OTGManager.findOtgDevice(
                                        getApplicationContext());
                                if (probedDevice != null) {
                                    if (probedDevice != null && OTGManager.isIosDevice(probedDevice)) {
                                        Log.d(LOG_TAG, "Found iOS Device(2): (MCTSDK-OTG)");
                                        OTGManager proxy = OTGManager.initialize(
                                                getApplicationContext(), mLog, null);
                                        proxy.connectDevice(probedDevice);
                                    } else {
                                        Log.d(LOG_TAG, "Found Device(2): (MCTSDK-OTG)");
                                        OTGManager proxy = OTGManager.initialize(
                                                getApplicationContext(), mLog, null);
                                        proxy.prepareDevice(probedDevice);
                                        proxy.connectDevice(probedDevice);
                                        // Only the probed non-iOS branch records a status in the
                                        // OTG data collection.
                                        mDataCollectionWrapper.getCollection().getOtg()
                                                .putString("status", "300");
                                    }
                                }
                            } catch (Exception e) {
                                SyncDrive.shutdown(
                                        getApplicationContext());
                            }
                        }
                    }
                }
                startActivityAndFinish(ClientContentTransferIntro.class);
                finish();
                        }
        }, pairingTimeout);
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_SplashPage";
    }
}
