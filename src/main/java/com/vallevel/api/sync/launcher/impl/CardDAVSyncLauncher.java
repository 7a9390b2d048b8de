/*
 * Launcher variant that builds the shared base launcher and then records the DAV product name with
 * ApiLauncherFactory each time an instance is created.
 */
package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.app.CoreConfig;

public class CardDAVSyncLauncher extends BAbstractSyncLauncherImpl {

    public CardDAVSyncLauncher(){
    	super();
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "CardDAVSyncLauncher");
        ApiLauncherFactory.setSyncProductName(CoreConfig.SyncProductName.dav);
    }

}
