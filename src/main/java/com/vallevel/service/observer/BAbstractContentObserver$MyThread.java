package com.vallevel.service.observer;

import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Worker that sleeps until the change counter reaches 0, then dispatches a single notification for
 * the whole burst.
 */
class BAbstractContentObserver$MyThread extends Thread
{
	final BAbstractContentObserver observer;
	Uri uri = null;
	public BAbstractContentObserver$MyThread(BAbstractContentObserver a_observer, Uri a_uri) {
		super();
		observer = a_observer;
		uri = a_uri;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run, we wait for check, cptSyncAuto = "+observer.cptSyncAuto);
		// Each pass sleeps one checkInterval and uses up one counted change. With cptSyncAuto = 2,
		// that gives two sleeps of 5 s before dispatch.
		while(observer.cptSyncAuto > 0 ){
			try {
				if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run, we wait for ms: "+observer.checkInterval);
				Thread.sleep(observer.checkInterval);
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run: exception"+e);
			}
			observer.cptSyncAuto--;
			if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run, cptSyncAuto = "+observer.cptSyncAuto);
		}
		try {
			if (observer.manager != null) {
				// The URI of the change that started the thread is reported, not that of the last
				// change.
				observer.manager.dispatchContentChanged(observer.contentChangedType, uri, null);
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay.run: onContentChangedNotification exception"+e);
		}
		// Cleared only after dispatch, so changes during dispatch extend nothing and do not start
		// a new thread.
		observer.launchPending = false;
		observer.delayThread = null;
	}
}
