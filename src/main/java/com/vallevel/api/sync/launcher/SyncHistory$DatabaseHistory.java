package com.vallevel.api.sync.launcher;

import java.util.LinkedHashMap;

/** Details of synchronized database */
	public class SyncHistory$DatabaseHistory {
		
		/** database name */
		public SyncDatabase DatabaseName;
		/** database pending synchronization return code */
		public SyncRetCode Status;
	
		/** client synchronization details */
		public SyncHistory$SyncPeerHistory ClientHistory;
		
		/** server synchronization details */
		public SyncHistory$SyncPeerHistory ServerHistory;
		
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
		public SyncHistory$DatabaseHistory(SyncHistory history) {
			owner = history;
		}
	}
