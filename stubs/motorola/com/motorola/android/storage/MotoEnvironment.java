package com.motorola.android.storage;

import java.io.File;

/**
 * Stand-in for Motorola's device storage API (com.motorola.android.storage.MotoEnvironment), which
 * is not served. It reports no alternate (SD) storage, as on a handset without one.
 */
public class MotoEnvironment {

    public static File getExternalAltStorageDirectory() {
        return null;
    }

    public static String getExternalAltStorageState() {
        return android.os.Environment.MEDIA_REMOVED;
    }
}
