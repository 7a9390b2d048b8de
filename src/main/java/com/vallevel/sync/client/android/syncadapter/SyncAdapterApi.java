/*
 * Starts the app's own sync adapter service by sending an intent whose action is the package name
 * plus SERVICE_NAME, restricted to this package.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class SyncAdapterApi {

    public static final String SERVICE_NAME = ".SyncAdapterService";
    private static final String TAG = "SyncAdapterApi - ";
    protected static final boolean LOCAL_DEBUG = ABSyncAdapter.LOCAL_DEBUG;

    public static void startService(Context context) {
        String packageName = context.getPackageName();
        // For a package named "a.b", the action becomes "a.b.SyncAdapterService", and setPackage
        // keeps resolution inside that same package.
        ComponentName componentName = context.startService(new Intent(packageName + SERVICE_NAME)
                .setPackage(packageName));
        if (componentName == null) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.LOG_TAG, TAG + "startService: starting service.");
            }
        } else {
            if (LOCAL_DEBUG) {
                Log.w(CoreConfig.LOG_TAG, TAG + "startService: service already starting or already started by "
                        + componentName.flattenToString());
            }
        }
    }
}
