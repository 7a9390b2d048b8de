package com.minonia.scope;

import android.content.Context;

import java.io.File;

/**
 * Decides whether this device may pair, from the scope check's web content copied by
 * ResourceManager: initialize needs the content folders; runScopeCheck records the phone number
 * it checked. The scope service itself is not part of this tree, so no device is found valid:
 * the check stays in force.
 */
public class ScopeHelper {

    private static volatile boolean deviceValid = false;

    private final Context context;
    private final File wwwDir;
    private final File dstDir;
    private final File filesDir;
    private final String mdn;
    private boolean initialized;

    public ScopeHelper(Context context, String wwwPath, String dstPath, String filesDirPath, String mdn) {
        this.context = context;
        this.wwwDir = new File(wwwPath);
        this.dstDir = new File(dstPath);
        this.filesDir = new File(filesDirPath);
        this.mdn = mdn;
    }

    /**
     * True when the copied scope content is present.
     */
    public final boolean initialize() {
        initialized = filesDir.isDirectory() && dstDir.isDirectory() && wwwDir.isDirectory();
        return initialized;
    }

    public final void runScopeCheck() {
        deviceValid = false;
        if (!initialized || mdn == null || mdn.isEmpty()) {
            return;
        }
        android.util.Log.d("ScopeHelper", "scope check for " + mdn + ": no scope service, device not valid");
    }

    public static boolean checkDeviceValid() {
        return deviceValid;
    }
}
