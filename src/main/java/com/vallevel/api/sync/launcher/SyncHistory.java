package com.vallevel.api.sync.launcher;

/**
 * History of a synchronization
 * 
 */
public class SyncHistory {

	/** synchronization id */
    public long SyncId;
    /** synchronization return code */
    public SyncRetCode Status;
    /** synchronization date */
    public long Date;
    /** synchronization duration */
    public long Duration;
    /** synchronization estimated size */
    public int Size; 
    /** Informs if the Sync was launched by the scheduler or not */
    public boolean SyncAuto;        
    /** Details of the synchronized databases */
    public SyncHistory$DatabaseHistory[] Databases;
}
