/*
 * Handles a USB device launch by storing the device from the intent's EXTRA_DEVICE extra in
 * SyncDriveApplication.usbDevice. It then starts MCTGenericSplashStartupActivity only when this is
 * the task root or isLgeDevice is true, and always finishes.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

@SuppressLint("Registered")
public class MCTOTGDeviceStartupActivity extends RootActivity {
    protected final static String logTag = MCTOTGDeviceStartupActivity.class.getSimpleName();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(logTag, "USB Device Launch");
        // Stored in a static field before the splash starts, because the generic and real splash
        // screens read it from there rather than from an intent; it is null if the extra is
        // missing.
        SyncDriveApplication.usbDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (isTaskRoot() || isLgeDevice()) {
            Intent i = new Intent(this, MCTGenericSplashStartupActivity.class);
            startActivity(i);
        }
        finish();
    }
}
