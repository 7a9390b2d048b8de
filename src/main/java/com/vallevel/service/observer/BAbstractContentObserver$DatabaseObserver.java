package com.vallevel.service.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class BAbstractContentObserver$DatabaseObserver extends ContentObserver
{
	final BAbstractContentObserver observer;
	private Uri uri;

	public BAbstractContentObserver$DatabaseObserver(BAbstractContentObserver a_observer, Context a_context, Uri a_uri)
	{
		// Callbacks run on the owner's handler thread.
		super(a_observer.handler);
		observer = a_observer;
		if (BAbstractContentObserver.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "SyncDatabaseObserver - SyncDatabaseObserver a_uri "+a_uri);
		uri = a_uri;

		ContentResolver resolver = a_context.getContentResolver();
		resolver.registerContentObserver(uri, true, this);
	}
	
	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		if (BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "SyncDatabaseObserver - onChange = "+selfChange);
		
		//auto-sync
		if(observer.launchPending){
			// At most 2 intervals are queued while a thread is pending. For example, with a 5 s
			// interval, a burst gives a delay of at most about 10 s after the last counted change.
			if(observer.cptSyncAuto < 2) // limit only 2 events manage in the interval
			{
				observer.cptSyncAuto++;
				if(BAbstractContentObserver.LOCAL_DEBUG) Log.v(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay, add a delay");
			}
		}else{
			if (BAbstractContentObserver.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "BAbstractContentObserver - launchWithDelay: launch thread.");
			// The first change starts one worker; later changes only extend its wait.
			observer.cptSyncAuto = 1;
			observer.launchPending = true;
	        observer.delayThread = new BAbstractContentObserver$MyThread(observer, uri);
	        observer.delayThread.start();
		}
	}

}
