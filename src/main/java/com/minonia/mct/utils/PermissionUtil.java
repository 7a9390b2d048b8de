package com.minonia.mct.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks for the categories the SDK extracts.
 */
public final class PermissionUtil {

    private static volatile boolean checking;

    private PermissionUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True only when every permission is granted. */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void beginPermissionCheck() {
        checking = true;
    }

    public static void endPermissionCheck() {
        checking = false;
    }

    public static boolean isPermissionCheckRunning() {
        return checking;
    }

    public static final class PermissionConstants {
        public static final String[] contactPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        public static final String[] smsPermissions = {Manifest.permission.READ_SMS};
        public static final String[] callLogPermissions = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
        public static final String[] PERMS_CONTACTS = contactPermissions;
        public static final String[] PERMS_SMS = smsPermissions;

        private PermissionConstants() {
        }
    }
}
