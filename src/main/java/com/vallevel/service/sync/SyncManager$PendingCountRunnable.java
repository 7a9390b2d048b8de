/*
 * For each database that SyncManager reports as supported and that is also in the requested ids,
 * calls launchDatabaseSync and broadcasts its int result on "send_api_event", tagged with the
 * manager's launcher class. The manager's _bThreadPendingCountStop flag is checked before each
 * supported database and after each call, so setting it cancels the remaining work. A database
 * listed twice in the request is reported twice.
 */
package com.vallevel.service.sync;

import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

class SyncManager$PendingCountRunnable implements Runnable{
	final SyncManager syncManager;
	final int databaseIds[];
	
	SyncManager$PendingCountRunnable(SyncManager a_SyncManager, int a_DatabaseIds[])
	{
		syncManager = a_SyncManager;
		databaseIds = a_DatabaseIds;
	}

	@Override
	public void run()
	{
		int supportedDatabases[] = syncManager.getSupportedDatabases();
		if (supportedDatabases != null && supportedDatabases.length > 0)
		{
			for (int supportedDatabaseId : supportedDatabases)
			{
				if (syncManager._bThreadPendingCountStop)
				{
					if (SyncManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, "SyncManager - getPendingCount - _bThreadPendingCountStop break");
					return;
				}
				// only report the requested databases
				for (int databaseId : databaseIds)
				{
					if (supportedDatabaseId == databaseId)
					{
						int pendingCount = syncManager.launchDatabaseSync(Integer.valueOf(supportedDatabaseId));
						if (syncManager._bThreadPendingCountStop)
						{
							if (SyncManager.LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, "SyncManager - getPendingCount - _bThreadPendingCountStop break");
							// This break leaves only the inner loop; the outer flag check then
							// returns.
							break;
						}
						// Event code 26 carries the database id and the count; the other fields
						// are zero or null.
						Intent eventIntent = (new Intent()).putExtra("ApiLauncherClass", syncManager._apiLauncherClass).putExtra("sync_event", new TSyncEvent(26, supportedDatabaseId, null, pendingCount, 0L, 0L, 0L, 0, 0));
						DeviceServiceApi.sendBroadcast(syncManager._context, "send_api_event", eventIntent);
					}
				}
			}
		}
	}
}
