package com.bridato.syncdrive.android.model.permission;

import android.app.Activity;

/**
 * Injectable wrapper of the support library's permission request; runtime permissions are asked
 * for only when the app targets Android 6 or later.
 */
public class ActivityCompat {

    private final boolean mRuntimePermissions;

    public ActivityCompat(boolean runtimePermissions) {
        mRuntimePermissions = runtimePermissions;
    }

    public boolean isRuntimePermissions() {
        return mRuntimePermissions;
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
