package com.minonia.storage.util;

import java.io.File;

/**
 * Injectable face of android.os.Environment; the OEM handlers look their vendor methods up on
 * getFrameworkClass().
 */
public class Environment {

    public static final String MEDIA_MOUNTED = android.os.Environment.MEDIA_MOUNTED;
    public static final String MEDIA_MOUNTED_READ_ONLY = android.os.Environment.MEDIA_MOUNTED_READ_ONLY;
    public static final String DIRECTORY_DOWNLOADS = android.os.Environment.DIRECTORY_DOWNLOADS;

    public static Class<?> getFrameworkClass() {
        return android.os.Environment.class;
    }

    public static File getExternalStorageDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    public static String getExternalStorageState() {
        return android.os.Environment.getExternalStorageState();
    }

    public static File getExternalStoragePublicDirectory(String type) {
        return android.os.Environment.getExternalStoragePublicDirectory(type);
    }

    public static File getDataDirectory() {
        return android.os.Environment.getDataDirectory();
    }
}
