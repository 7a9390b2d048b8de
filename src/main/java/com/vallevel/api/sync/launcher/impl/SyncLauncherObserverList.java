/*
 * Delivers state changes to registered observers. An observer that is a SyncObserver receives the
 * state and info map through onSyncState; any other object is logged as an error and skipped.
 */
package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.app.CoreConfig;

import java.util.Map;

public class SyncLauncherObserverList extends AbstractObserverList {

    private static final boolean logEnabled=BAbstractSyncLauncherImpl.logEnabled;
    
//////////////
// public
//////////////
	
	@Override
	public final void notifyObserver(Object observer, Object state, Map<? extends Object, Object> info) {
    	if (observer != null) {
        	boolean isGoodClass = false;
    		// state is cast to SyncState without a check, so a state of another type throws
    		// ClassCastException to the caller.
    		if (observer instanceof SyncObserver) {
    			isGoodClass = true;
    			((SyncObserver)observer).onSyncState((SyncState)state,(Map)info);
    		}
    		if (!isGoodClass)
    			Log.e(CoreConfig.logTag, "SyncLauncherObserverList - notify - The observer is not of the good class.");
    	}
    	else if (CoreConfig.DEBUG)
    		Log.w(CoreConfig.logTag, "SyncLauncherObserverList - notify - The observer is null.");
	}
}
