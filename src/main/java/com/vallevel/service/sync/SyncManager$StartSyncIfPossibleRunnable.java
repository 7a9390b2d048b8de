/*
 * Runs SyncManager.startSyncIfPossible with the parameter captured at construction. Any Throwable,
 * errors included, is logged and swallowed, so it never leaves run() or ends the thread.
 */
package com.vallevel.service.sync;

import android.util.Log;

import com.vallevel.app.CoreConfig;

class SyncManager$StartSyncIfPossibleRunnable implements Runnable{
	final SyncManager syncManager;
	final TSyncParam syncParam;
	
	SyncManager$StartSyncIfPossibleRunnable(SyncManager a_SyncManager, TSyncParam a_SyncParam)
	{
		syncManager = a_SyncManager;
		syncParam = a_SyncParam;
	}

	@Override
	public void run()
	{
		try
		{
			syncManager.startSyncIfPossible(syncParam);
		}
		catch(Throwable throwable)
		{
			Log.e(CoreConfig.logTag, (new StringBuilder("SyncManager - startSyncIfPossible Runnable - Throwable ")).append(throwable.getMessage()).toString(), throwable);
		}
	}
}
