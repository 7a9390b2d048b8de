/*
 * Launcher variant that only builds the shared base launcher and logs its creation in debug
 * builds; it sets no product name.
 */
package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;

public class SyncMLSyncLauncher extends BAbstractSyncLauncherImpl {

	
    public SyncMLSyncLauncher(){
    	super();
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "SyncMLSyncLauncher");
    }


}
