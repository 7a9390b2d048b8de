/*
 * Android application class that owns one SyncDrive and forwards onCreate, onTerminate and inject
 * to it. It also holds static transfer and USB state, which SyncDrive.shutdown clears.
 */
package com.bridato.syncdrive.android.ui.application;

import android.hardware.usb.UsbDevice;
import android.support.multidex.MultiDexApplication;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.minonia.p2p.containers.FileShareContent;

public class SyncDriveApplication extends MultiDexApplication implements InjectedApplication {

    private static SyncDriveApplication sInstance;

    private SyncDrive syncDrive;

    public static UsbDevice usbDevice;

    public static String cachePath;

    public static FileShareContent fileShareContent;

    public SyncDriveApplication() {
        // Set in the constructor, so getInstance works even before onCreate runs.
        sInstance = this;
    }

    public static SyncDriveApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are reset after initialize.
        getSyncDrive().initialize(this);
        SyncDriveApplication.cachePath = "";
        SyncDriveApplication.usbDevice = null;
        SyncDriveApplication.fileShareContent = null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        getSyncDrive().terminate();

    }

    private SyncDrive getSyncDrive() {
        if (null == syncDrive) {
            syncDrive = new SyncDrive();
        }
        return syncDrive;
    }

    @Override
    public final void inject(Object object) {
        // syncDrive is assigned only through getSyncDrive in onCreate or onTerminate, so onCreate
        // must run first.
        syncDrive.inject(object);
    }
}
