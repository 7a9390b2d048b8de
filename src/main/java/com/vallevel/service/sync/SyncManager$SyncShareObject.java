package com.vallevel.service.sync;

import com.vallevel.service.ShareObject;

/**
 * A ShareObject that also keeps a reference to the SyncManager that created it.
 */
public class SyncManager$SyncShareObject extends ShareObject implements SyncManager$ISyncShareObject{
	final SyncManager syncManager;
	
	public SyncManager$SyncShareObject(SyncManager syncmanager, String s, Object obj)
	{
		super(s, obj);
		syncManager = syncmanager;
	}
}
