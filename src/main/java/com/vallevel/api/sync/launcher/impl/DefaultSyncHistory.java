/*
 * Builds one sync-history record from stored rows. The constructor copies the summary values, then
 * loadDatabases queries the per-database history rows for this sync id. For each row,
 * loadItemsBySource reads the per-account item counts from a single account cursor, matching
 * stored account ids against the device's contact accounts from AccountTools, and
 * createDatabaseHistory packs the row into a DatabaseHistory. Read errors are logged, not thrown,
 * so Databases can end up null or partly filled.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultSyncHistory extends SyncHistory {
	
    private static final boolean logEnabled=BAbstractSyncLauncherImpl.logEnabled;
    
	/**
	 * Kept after construction; used for the content queries and the contact-account lookup.
	 */
	private Context context;
	private ContactAccountParserConfig accountParserConfig;
	/**
	 * Loaded only when this sync has at least one database row; while it is null or empty,
	 * loadItemsBySource returns null.
	 */
	private List<ContactAccount> contactAccounts;

	/**
	 * syncAuto is the stored integer flag, and only the value 1 counts as automatic.
	 */
	public DefaultSyncHistory(Context context, ContactAccountParserConfig accountParserConfig, long syncId, SyncRetCode status, long date, long duration, int size, int syncAuto) {
        if (logEnabled) Log.d(CoreConfig.logTag, "DefaultSyncHistory - DefaultSyncHistory");
		this.context = context;
		this.accountParserConfig = accountParserConfig;
		this.SyncId = syncId;
		this.Status = status;
		this.Date = date;
		this.Duration = duration;
		this.Size = size;
		this.SyncAuto = (syncAuto == 1);
		// Must run last, because its query filters on SyncId, which is assigned just above.
		Databases = loadDatabases();
	}
	
	private SyncHistory.DatabaseHistory[] loadDatabases() {
        if (logEnabled) Log.d(CoreConfig.logTag, "DefaultSyncHistory - loadDatabases");
		SyncHistory.DatabaseHistory[] databases = null;
		// The getInt/getLong indexes below depend on this projection's column order; adding or
		// reordering a column means shifting those indexes.
		final Cursor cursor = context.getContentResolver().query(
				Sync.DatabaseHistory.contentUri,
				new String[] {
					"_id",
					"databaseId",
					"status",
					"clientAdded",
					"clientDeleted",
					"clientUpdated",
					"clientAddedTotal",
					"clientDeletedTotal",
					"clientUpdatedTotal",
					"serverAdded",
					"serverDeleted",
					"serverUpdated",
					"serverAddedTotal",
					"serverDeletedTotal",
					"serverUpdatedTotal",
					"numberItemsInSyncTotal"
				},
				"syncId = "+SyncId, null, null);
		// A null cursor leaves databases null, so Databases is null.
		if (cursor != null) {
			// This query has no selection and returns account rows for every sync;
			// loadItemsBySource filters them by databaseHistoryId.
			final Cursor accountCursor = context.getContentResolver().query(
					Sync.SyncAccountHistory.contentUri,
					new String[] {
						"databaseHistoryId",
						"accountId",
						"numberItemsInSource",
						"syncId"
					},
					null, null, null);
			try {
				// With no rows, databases stays null rather than becoming an empty array.
				if (cursor.getCount() > 0) {
					// Fetched once per history record and shared by every database row.
					contactAccounts = AccountTools.getContactsAccounts(
							context,
							"accountstoolsprefsfile",
							false,
							accountParserConfig.getContactAccountComponents(),
							accountParserConfig.getMode());
					int i = 0;
					// The array is sized from the row count, and i fills it in cursor order.
					databases = new SyncHistory.DatabaseHistory[cursor.getCount()];
					cursor.moveToFirst();
					do {
						long databaseHistoryId = cursor.getLong(0);
						// Column 1 holds a numeric database id, which SyncTools.getDatabase
						// converts into a SyncDatabase.
						SyncDatabase database = SyncTools.getDatabase(cursor.getInt(1));
						int status = cursor.getInt(2);
						int clientAdded = cursor.getInt(3);
						int clientDeleted = cursor.getInt(4);
						int clientReplaced = cursor.getInt(5);
						int clientAddedTotal = cursor.getInt(6);
						int clientDeletedTotal = cursor.getInt(7);
						int clientReplacedTotal = cursor.getInt(8);
						int serverAdded = cursor.getInt(9);
						int serverDeleted = cursor.getInt(10);
						int serverReplaced = cursor.getInt(11);
						int serverAddedTotal = cursor.getInt(12);
						int serverDeletedTotal = cursor.getInt(13);
						int serverReplacedTotal = cursor.getInt(14);
						int numberItemsInSyncTotal = cursor.getInt(15);
						// Each call rescans the whole account cursor, so the cost grows with
						// database rows times account rows.
						LinkedHashMap<SyncAccount, Integer> numberItemsBySource = loadItemsBySource(databaseHistoryId, accountCursor);
						databases[i++] = createDatabaseHistory(
								database,
								status,
								clientAdded,
								clientDeleted,
								clientReplaced,
								clientAddedTotal,
								clientDeletedTotal,
								clientReplacedTotal,
								serverAdded,
								serverDeleted,
								serverReplaced,
								serverAddedTotal,
								serverDeletedTotal,
								serverReplacedTotal,
								numberItemsInSyncTotal,
								numberItemsBySource);
						// In logging mode the counts are read a second time into a separate map,
						// used only for printing.
						if (logEnabled) {
							LinkedHashMap<SyncAccount,Integer> tmpMap = loadItemsBySource(
									databaseHistoryId, accountCursor);
							if (tmpMap != null) {
								for (Map.Entry<SyncAccount, Integer> item : tmpMap
										.entrySet()) {
									if (item != null) {
										SyncAccount keyItem = item
												.getKey();
										Integer valueItem = item
												.getValue();
										Log.d(CoreConfig.logTag,
												"DefaultSyncHistory - loadDatabases - SyncAccount Name: "
														+ keyItem.getAccountName()
														+ " - Number of contact: "
														+ valueItem);
									}
								}
							}
						}
					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				// If a row fails, the slots after it stay null and the partly filled array is
				// still returned.
				Log.e(CoreConfig.logTag, "DefaultSyncHistory - SyncHistory - an error occured: ", e);
			}
			finally {
				// The finally block closes both cursors even after a failure; accountCursor may be
				// null, hence the check.
				cursor.close();
				if (accountCursor!= null)
					accountCursor.close();
			}
		}
		else
			Log.e(CoreConfig.logTag, "DefaultSyncHistory - SyncHistory - cursor is null");
		return databases;
	}
	
	/**
	 * Returns the account-to-count map for one database-history row, with default accounts first.
	 * Returns null when the account cursor or contact accounts are missing or empty, when the
	 * cursor has no rows, or when no row matches a known account.
	 */
	private LinkedHashMap<SyncAccount, Integer> loadItemsBySource(long databaseHistoryId,
			Cursor accountCursor) {
		LinkedHashMap<SyncAccount,Integer> numberItemsBySource=null;

		if (accountCursor != null && contactAccounts != null && contactAccounts.size()>0) {
			LinkedHashMap<SyncAccount, Integer> contactDefaultAccountItems = null;
			try {
				// moveToFirst rewinds the cursor, which is required because the same cursor is
				// shared across calls.
				if (accountCursor.moveToFirst()) {
					LinkedHashMap<SyncAccount, Integer> contactAccountItems = new LinkedHashMap<SyncAccount, Integer>();
					contactDefaultAccountItems = new LinkedHashMap<SyncAccount, Integer>();
					do {
						// Column 0 is databaseHistoryId; only rows belonging to the current
						// database are counted.
						if (accountCursor.getLong(0) == databaseHistoryId) {
							long accountId = accountCursor.getLong(1);
							// Column 1 is looked up among the device contact accounts; account ids
							// with no match are skipped.
							ContactAccount contactAccount = AccountTools.getClientIdAccount(contactAccounts, accountId);
							if (contactAccount != null) {
								// Build the SyncAccount matching this contact account
								SyncAccount syncAccount = new SyncAccount(
										(String) contactAccount.displayLabel,
										contactAccount.name,
										contactAccount.type,
										contactAccount.isDefault,
										!contactAccount.readOnly);
								// Default and non-default accounts go into separate maps so the
								// defaults can be placed first.
								if (contactAccount.isDefault())
									contactDefaultAccountItems.put(syncAccount, accountCursor.getInt(2));
								else 
									contactAccountItems.put(syncAccount, accountCursor.getInt(2));
							}
						}
					}
					while (accountCursor.moveToNext());
					//We send the default account first...
					if (contactAccountItems.size() > 0 || contactDefaultAccountItems.size() > 0) {
						// LinkedHashMap keeps insertion order, so the non-default entries land
						// after the defaults. For example, default A=10 plus others B=3 and C=5
						// yields A, B, C. Every key is a fresh SyncAccount, so putAll never
						// overwrites an entry.
						contactDefaultAccountItems.putAll(contactAccountItems);
						numberItemsBySource = contactDefaultAccountItems;
					}
				}
			}
			catch (Exception e) {
				// On failure, whatever default-account counts were gathered are returned. That is
				// null if the failure happened before the map was allocated.
				Log.e(CoreConfig.logTag, "DefaultSyncHistory - SyncHistory - an error occured: ", e);
				// keep what was gathered for the default accounts so far
				numberItemsBySource = contactDefaultAccountItems;
			}
		}

		return numberItemsBySource;
	}

	/**
	 * Copies the raw counts into a DatabaseHistory whose client and server SyncPeerHistory both
	 * point back to this record. For example, clientAddedTotal 12 with clientAdded 10 makes
	 * ClientHistory.getAdddedErrorCount() return 2.
	 */
	private SyncHistory.DatabaseHistory createDatabaseHistory(
			SyncDatabase database, 
			int status,
			int clientAdded,
			int clientDeleted,
			int clientReplaced,
			int clientAddedTotal,
			int clientDeletedTotal,
			int clientReplacedTotal,
			int serverAdded,
			int serverDeleted,
			int serverReplaced,
			int serverAddedTotal,
			int serverDeletedTotal,
			int serverReplacedTotal,
			int numberItemsInSyncTotal,
			LinkedHashMap<SyncAccount, Integer> numberItemsInSyncBySource) {

		if (logEnabled) Log.d(CoreConfig.logTag, "DefaultSyncHistory - createDatabaseHistory");
		SyncHistory.DatabaseHistory dbHist = new SyncHistory.DatabaseHistory(this);
		dbHist.DatabaseName = database;
		// The stored integer status is converted into a SyncRetCode by SyncTools.
		dbHist.Status = SyncTools.getSyncRetCode(status);
		dbHist.NumberItemsInSyncTotal = numberItemsInSyncTotal;
		dbHist.NumberItemsInSyncBySource = numberItemsInSyncBySource;
		dbHist.ClientHistory = new SyncHistory.SyncPeerHistory(this);
		dbHist.ServerHistory = new SyncHistory.SyncPeerHistory(this);
		dbHist.ClientHistory.NumberAdded = clientAdded;
		dbHist.ClientHistory.NumberDeleted = clientDeleted;
		dbHist.ClientHistory.NumberReplaced = clientReplaced;
		dbHist.ClientHistory.NumberAddedTotal = clientAddedTotal;
		dbHist.ClientHistory.NumberDeletedTotal = clientDeletedTotal;
		dbHist.ClientHistory.NumberReplacedTotal = clientReplacedTotal;
		dbHist.ServerHistory.NumberAdded = serverAdded;
		dbHist.ServerHistory.NumberDeleted = serverDeleted;
		dbHist.ServerHistory.NumberReplaced = serverReplaced;
		dbHist.ServerHistory.NumberAddedTotal = serverAddedTotal;
		dbHist.ServerHistory.NumberDeletedTotal = serverDeletedTotal;
		dbHist.ServerHistory.NumberReplacedTotal = serverReplacedTotal;
		
		return dbHist;
	}
	
}
