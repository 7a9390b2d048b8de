/*
 * Serves as the launch entry point: it picks the activity to start, marks the launch as proper in
 * shared preferences and finishes itself. An iOS USB device in the launching intent leads to
 * ClientRealSplashStartupActivity. Otherwise the class named by the application's cachePath is
 * started if it loads, with the real splash activity as the fallback. Setting START_LOCATION to 1
 * here is what lets ClientRealSplashStartupActivity tell a normal start from a restart.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class ClientSplashStartupActivity extends RootActivity {

    protected static final String TAG = ClientSplashStartupActivity.class.getSimpleName();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = SyncDriveApplication.cachePath;
        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Intent newIntent;
        if (device != null && OTGManager.isIosDevice(device)) {
            mLog.debug(
                    TAG,
                    "AMT-LAUNCH USB STARTING "
                            + ClientRealSplashStartupActivity.class);
            newIntent = new Intent(this, ClientRealSplashStartupActivity.class);
        } else {
            // A null or empty cachePath leaves no class to load, so the real splash screen is
            // started.
            if (path != null && !path.isEmpty()) {
                Class<?> restartActivity = null;
                try {
                    // If the class is not found, the real splash activity is started instead.
                    restartActivity = Class.forName(path);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    restartActivity = ClientRealSplashStartupActivity.class;
                }
                mLog.debug(TAG, "AMT-LAUNCH RE-STARTING "
                        + restartActivity);
                newIntent = new Intent(this, restartActivity);
            } else {
                mLog.debug(
                        TAG,
                        "AMT-LAUNCH STARTING " + ClientRealSplashStartupActivity.class);
                newIntent = new Intent(this, ClientRealSplashStartupActivity.class);
            }
        }

        // FLAG_ACTIVITY_CLEAR_TOP lets an existing instance of the target in the task be reused,
        // with the activities above it cleared.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        SharedPreferences preferences = getSharedPreferences("PROPER_START_ACTIVITY",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously before startActivity, so the real splash activity reads 1 in
        // its onCreate.
        editor.putInt("START_LOCATION", 1);
        editor.commit();
        mLog.debug(TAG, "ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :1");
        startActivity(newIntent);
        finish();
    }

}
