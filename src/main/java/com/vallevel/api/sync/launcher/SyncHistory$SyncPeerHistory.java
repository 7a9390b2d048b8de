package com.vallevel.api.sync.launcher;

/** Details of synchronized database on each SyncPeer */
	public class SyncHistory$SyncPeerHistory {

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
		public SyncHistory$SyncPeerHistory(SyncHistory history) {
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
