package com.minonia.storage.oems;

import android.content.Context;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.HandsetStorageDetails.HANDSET_TYPE;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;

/**
 * encapsulates the handset storage behavior of handsets with no known OEM API: the primary
 * external storage is the phone storage when it is not removable, and a second volume reported by
 * Context.getExternalFilesDirs is the external (SD) storage.
 */
public class HandsetStorageOther extends HandsetStorage {

    private final Context context;
    private final Environment environment;

    public HandsetStorageOther(final Log logIn, final Context contextIn, final Environment environmentIn) {
        super(logIn);
        this.context = contextIn;
        this.environment = environmentIn;
    }

    /**
     * get the handset storage details for other handsets
     * @param details HandsetStorageDetails to update
     */
    public final void getHandsetStorageDetails(final HandsetStorageDetails details) {
        final File primary = Environment.getExternalStorageDirectory();
        final String primaryState = Environment.getExternalStorageState();
        details.setHandsetType(HANDSET_TYPE.OTHER);
        details.setApplicationStorageDirectory(context.getExternalFilesDir(null));
        File secondary = null;
        final File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 1 && dirs[1] != null) {
            secondary = storageRoot(dirs[1]);
        }
        if (secondary != null && !android.os.Environment.isExternalStorageRemovable()) {
            details.setSupportsPhoneStorage(true);
            details.setPhoneStorageDirectory(primary);
            details.setPhoneStorageState(primaryState);
            details.setExternalStorageDirectory(secondary);
            details.setExternalStorageState(android.os.Environment.getExternalStorageState(dirs[1]));
        } else {
            details.setSupportsPhoneStorage(false);
            details.setPhoneStorageDirectory((File) null);
            details.setPhoneStorageState((String) null);
            details.setExternalStorageDirectory(primary);
            details.setExternalStorageState(primaryState);
        }
        details.setSupportsExternalStorage(true);
        log.debug("HandsetStorageOther", "getHandsetStorageDetails: %s", details);
    }

    // ".../Android/data/<package>/files" -> the volume root above "Android"
    private static File storageRoot(final File appDir) {
        final String path = appDir.getAbsolutePath();
        final int index = path.indexOf("/Android/data/");
        return index > 0 ? new File(path.substring(0, index)) : appDir;
    }
}
