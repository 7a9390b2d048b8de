package com.vallevel.api.sync.launcher;

import java.util.LinkedHashMap;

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
    public DatabaseHistory[] Databases;

	/** Details of synchronized database */
	public static class DatabaseHistory {
		
		/** database name */
		public SyncDatabase DatabaseName;
		/** database pending synchronization return code */
		public SyncRetCode Status;
	
		/** client synchronization details */
		public SyncPeerHistory ClientHistory;
		
		/** server synchronization details */
		public SyncPeerHistory ServerHistory;
		
		/** store here the total of item synchronized (added, replaced, deleted) on both server and client side per database */
		public int NumberItemsInSyncTotal;
		
		/** store here the number of item synchronized (added, replaced, deleted) on each source per database */
		public LinkedHashMap<SyncAccount, Integer> NumberItemsInSyncBySource;

		/** the history this database entry belongs to */
		final SyncHistory owner;

		/**
		 * owner links back to the SyncHistory holding this entry. It is final, so an entry stays
		 * tied to the history it was built for.
		 */
		public DatabaseHistory(SyncHistory history) {
			owner = history;
		}
	}

	/** Details of synchronized database on each SyncPeer */
	public static class SyncPeerHistory {

		/** number of added item on a SyncPeer during the synchronization process */
		public int NumberAdded; 
		/** number of deleted item on a SyncPeer during the synchronization process */
		public int NumberDeleted;		
		/** number of updated item on a SyncPeer during the synchronization process */
		public int NumberReplaced;
		
		/** number of items sent by a SyncPeer and tempt to be added during the synchronization process */
		public int NumberAddedTotal;
		/** number of items sent by a SyncPeer and tempt to be deleted during the synchronization process */

		public int NumberDeletedTotal;
		/** number of items sent by a SyncPeer and tempt to be updated during the synchronization process */
		public int NumberReplacedTotal;

		/** the history this peer entry belongs to */
		final SyncHistory owner;

		/**
		 * owner is final and fixed to the history passed in.
		 */
		public SyncPeerHistory(SyncHistory history) {
			owner = history;
		}
		
		/**
		 * 
		 * @return adddedErrorCount
		 */
		public int getAdddedErrorCount() {
			// Items sent for adding but not added. For example, 10 sent and 7 added gives 3.
			// Nothing clamps the result, so a total below the applied count gives a negative
			// number.
			return NumberAddedTotal - NumberAdded;
		}
		
		/**
		 * 
		 * @return updatedErrorCount
		 */
		public int getUpdatedErrorCount() {
			// Same difference for updates: items sent for replacing minus items actually replaced.
			return NumberReplacedTotal - NumberReplaced;
		}
		
		/**
		 * 
		 * @return deletedErrorCount
		 */
		public int getDeletedErrorCount() {
			// Same difference for deletions: items sent for deletion minus items actually deleted.
			return NumberDeletedTotal - NumberDeleted;
		}
	}
}
