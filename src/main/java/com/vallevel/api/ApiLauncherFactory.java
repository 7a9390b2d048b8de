package com.vallevel.api;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.impl.DefaultApiLauncher;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.app.CoreConfig;
import com.vallevel.app.CoreConfig.SyncProductName;

/**
 * Generate Sync Launcher instances.
 */
public class ApiLauncherFactory {

    private static final String TAG = "ApiLauncherFactory - ";
    /**
     * Always false because of "& false", so the logs in this class never run, whatever
     * CoreConfig.DEBUG is.
     */
    private static final boolean LOCAL_DEBUG  = CoreConfig.DEBUG & false;

    /**
     * Returns the sync launcher instance for the given application key.
     * 
     * @param key the key of the application
     */
    public static Object getInstance(final ApiInstanceKey key) throws ApiException {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "getSyncLauncherInstance, key=" + key);
        }
        return DefaultApiLauncher.getInstanceByKey(key);
    }
    
    /**
     * Gives the default instance of the Sync SDK.
     */
    public static ApiInstance getSDKInstance() throws ApiException {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "getSDKInstance");
        }
        return DefaultApiLauncher.getDefaultInstance();
    }

    /**
     * Creates an instance of the Sync SDK for the given context.
     */
    public static ApiInstance createInstance(final Context appContext,int rootDirId,int appDir) throws ApiException {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + " createInstance");
        }
        return DefaultApiLauncher.createInstance(appContext,rootDirId,appDir);
    }

   
    /**
     * Closes the instance of the Sync SDK, keeping the sync service running.
     */
    public static void closeInstance(final Context appContext) throws ApiException, SyncException {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + " closeInstance");
        }
        DefaultApiLauncher.closeInstance(appContext, true);
    }

    /**
     * Closes the instance of the Sync SDK.
     * 
     * @param a_bKeepServiceRunning whether the sync service is kept running
     */
    public static void closeInstance(final Context appContext, boolean a_bKeepServiceRunning)
            throws ApiException, SyncException {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + " closeInstance a_bKeepServiceRunning " + a_bKeepServiceRunning);
        }
        DefaultApiLauncher.closeInstance(appContext, a_bKeepServiceRunning);
    }

    /**
     * Enables or disables the logs.
     */
    public static void enableLogs(final Context appContext, boolean bEnable) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + " enableLogs");
        }
        DefaultApiLauncher.enableLogs(appContext, bEnable);
    }
    
    /**
     * Sets the product name used by the SDK.
     */
    public static void setSyncProductName(SyncProductName syncProductName)
    {
    	if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + " setSyncProductName ");
        }

    	CoreConfig.setProductName(syncProductName);
    	return ;
    }    
    
}
