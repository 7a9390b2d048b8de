/*
 * ShareObject subclass that passes the name and shared object to its parent and also keeps the
 * owning SyncManager.
 */
package com.vallevel.service.sync;

import com.vallevel.service.ShareObject;

public class SyncManager$SyncShareObject extends ShareObject implements SyncManager$ISyncShareObject{
	final SyncManager syncManager;
	
	public SyncManager$SyncShareObject(SyncManager a_SyncManager, String a_Name, Object a_ShareObject)
	{
		super(a_Name, a_ShareObject);
		syncManager = a_SyncManager;
	}
}
