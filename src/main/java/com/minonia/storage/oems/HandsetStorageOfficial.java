package com.minonia.storage.oems;

import android.content.Context;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.HandsetStorageDetails.HANDSET_TYPE;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;

/**
 * encapsulates the handset storage behavior of handsets using the official Android API
 */
public class HandsetStorageOfficial extends HandsetStorage {
    /**
     * helper class for retrieving Environment values
     */
    private final Environment environment;
    /**
     * Android context
     */
    private final Context context;

    /**
     * constructor - passes input variables
     * @param logIn input log
     * @param contextIn input Android context
     * @param environmentIn input Environment
     */
    public HandsetStorageOfficial(final Log logIn,
                                  final Context contextIn, final Environment environmentIn) {
        super(logIn);
        this.environment = environmentIn;
        this.context = contextIn;
    }

    /**
     * get the handset storage details for official handsets
     * @param details HandsetStorageDetails to update
     */
    public final void getHandsetStorageDetails(final HandsetStorageDetails details) {
        // The baseline used by every fallback: it explicitly clears phone storage fields so stale
        // OEM values do not survive.
        final String externalState = Environment.getExternalStorageState();
        final File externalDir = Environment.getExternalStorageDirectory();
        details.setHandsetType(HANDSET_TYPE.OTHER);
        details.setSupportsPhoneStorage(false);
        details.setPhoneStorageDirectory((File) null);
        details.setPhoneStorageState((String) null);
        details.setExternalStorageDirectory(externalDir);
        details.setExternalStorageState(externalState);
        details.setSupportsExternalStorage(true);
        // This may be null when the platform cannot provide the app-specific directory; no
        // synthetic path is built here.
        details.setApplicationStorageDirectory(context.getExternalFilesDir(null));
    }
}
