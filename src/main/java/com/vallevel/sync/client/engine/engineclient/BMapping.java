package com.vallevel.sync.client.engine.engineclient;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is the management of mapping between local items and server items.
 */
public class BMapping
{

	private static final boolean logEnabled = false;

	/**
	 * the <code>batchCollector</code> collects batch tasks in order to apply
	 * them later. This field is initialized when the first batched operation
	 * is requested.
	 * 
	 */
	private BatchModeCollector batchCollector;

	/**
	 * This attribute is the database identifier for this BMapping.
	 */
	protected String dbId;

	/**
	 * HashMap to store local ids. This hashmap contains local ids for item in
	 * local BMap database.
	 */
	private HashMap<String, TSyncId> mappedIds;

	// handling lastSyncInfos: start and end date of last SyncJob
	protected long lastStartSync;

	protected long lastEndSync;

	protected Context context;

	private static final String[] baseColumns = {
			"itemId", "hashcode",
			"status", "syncId",
			"extraLParam" };

	private static final String[] extendedColumns = {
			"itemId", "hashcode",
			"status", "syncId",
			"extraLParam",
			"extraSParam" };

	private boolean useExtendedColumns = false;

	/**
	 * This field states for persistent mode.
	 */
	private boolean persistent;

	/**
	 * This is the backup map
	 */
	protected HashMap<String, TSyncId> bufferedIds = new HashMap<String, TSyncId>();
	/**
	 * This is the map used to reload item informations at the beginning of a sync
	 */
	protected HashMap<String, TSyncId> loadedIds;
	
	/**
	 * This field states for performance issue...
	 * This will allow to know if the DB contains data for sure.
	 */
	protected boolean empty = true;
		
	
	/**
	 * <p>
	 * Gets and removes the mapping associated with the specified itemId.
	 * </p>
	 * 
	 * @param aItemId
	 *            the local id to search
	 * @return the mapping found, or <code>null</code> if the item not exists
	 */
	public final TSyncId removeLoadedId(String aItemId)
	{
		// Removing the entry means a second lookup for the same id returns null, so each loaded
		// mapping is handed out at most once.
		return loadedIds == null? null: loadedIds.remove(aItemId);
	}
	
	
	/**
	 * Returns an iterator over the loaded mappings and then releases the table.
	 * 
	 * @return the iterator, or <code>null</code> if no mapping is loaded
	 */
	public final Iterator<TSyncId> drainLoadedIds()
	{
	    Iterator<TSyncId> ret = null;
        // An empty loaded map yields null rather than an empty iterator, so callers must check for
        // null.
        if((loadedIds != null) && (loadedIds.size() != 0))
			{
                ret = loadedIds.values().iterator();
                // The table is dropped after taking the iterator; the iterator still walks the
                // detached map, and a later call returns null until loadSyncInfos runs again.
                loadedIds = null;
			}
        return ret;
	}

	/**
	 * <p>
	 * Get last start sync date.
	 * </p>
	 * It is the date the previous synchronization begins.
	 * 
	 * @return 0 if no start sync date is available
	 */
	public final long getLastStartSync()
	{
		return lastStartSync;
	}

	/**
	 * Get last end synchronization date
	 * 
	 * @return 0 if the last synchronization date is not available.
	 */
	public final long getLastEndSync()
	{
		return lastEndSync;
	}

	/**
	 * Defines start sync date.
	 * <p>
	 * this field is not persistent until {@link #flush} or
	 * {@link #commitLastSync} is called
	 * <p>
	 * it must store date of currently synchronized Object or date when sync
	 * begins.
	 * 
	 * @param aDate
	 *            the date when the synchronization begins
	 */
	public final void setLastStartSync(long aDate)
	{
		lastStartSync = aDate;
	}

	/**
	 * Defines date when the last synchronization complete.
	 * <p>
	 * this field is not persistent until {@link #flush} or
	 * {@link #commitLastSync} is called
	 * <p>
	 * it must store date when sync complete.
	 * 
	 * @param aDate
	 *            the date when the synchronization success
	 */
	public final void setLastEndSync(long aDate)
	{
		lastEndSync = aDate;
	}

	/**
	 * The constructor.
	 * 
	 * @param context
	 *            the context
	 * @param a_DbId
	 *            the id of the reference file
	 * @param persistent
	 *            <code>true</code> if data should be persisted
	 */
	public BMapping(Context context, int a_DbId, boolean persistent)
	{
		// The numeric id is kept as a string because every query passes it as a selection
		// argument.
		dbId = Integer.toString(a_DbId);
		this.context = context;

		mappedIds	= new HashMap<String, TSyncId>();
		useExtendedColumns = false;
		this.persistent = persistent;
	}

	/**
	 * check if id is empty or not.
	 * 
	 * @return true if this mapping table is empty otherwise false.
	 */
	public final boolean isEmpty()
	{
		return empty;
	}

	/**
     * Adds the specified sync informations to the buffered map.
     */
    public final void addBuffered(TSyncId syncInfo, boolean delayed)
    {
        // The buffered map is keyed by _id, so adding an item already buffered replaces the
        // earlier entry instead of keeping both.
        bufferedIds.put(syncInfo._id, syncInfo);
        if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC- BMapping - SYNC - addSyncInf() - Buffered, Add Id = " +
					syncInfo.getId() + " Hash code = " + syncInfo.getHashcode());
		}
    }

    /**
     * Get synchronized buffered map for current reference.
     * 
     * @param id Local id used to identify the object to sync
     * 
     * @return a TSyncId sync id informations for current old sync. return null
     *         if id not found.
     */
    public final TSyncId getBuffered(String id)
    {
    	return bufferedIds == null ? null : bufferedIds.get(id);
    }

    /**
	 * Stores the sync informations of a deleted item in the buffered map.
	 * The record is removed from the database when it is committed.
	 * 
	 * @param a_SyncInf
	 *            a TSyncId sync id informations for current old sync
	 */
	public final void deleteBuffered(TSyncId a_SyncInf, boolean userInitiated)
	{
		// Deletes are buffered like adds and updates; the TSyncId's _state decides in
		// commitBuffered whether the row is inserted, updated or deleted.
		bufferedIds.put(a_SyncInf._id, a_SyncInf);
		if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - BMapping - delete() - Buffered, Delete Id = " + a_SyncInf.getId() + " Hash code = " + a_SyncInf.getHashcode());
		}
	}

	/**
	 * Updates a synchronized buffered map info for current old sync. Add
	 * SyncInfo to a bufferedIds if it is an updated TSyncId.
	 * 
	 * @param a_SyncInfo
	 *            The SyncId informations updated by current old sync.
	 */
	public final void updateBuffered(TSyncId a_SyncInfo, boolean userInitiated)
	{
		bufferedIds.put(a_SyncInfo._id, a_SyncInfo);
		if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - BMapping - update() - Buffered, Update Id = " + a_SyncInfo.getId() + " Hash code = " + a_SyncInfo.getHashcode());
		}
	}

	/**
	 * Commits for current old sync. Remove synchronised id associed to the
	 * specified local Id.
	 * 
	 * @param aIdentifier
	 *            the TSyncId primary key
	 * @param aSyncId
	 *            sync id for the server
	 */
	public final void commitBuffered(String aIdentifier, String aSyncId)
	{

		if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - BMapping, commit() - Id = " + aIdentifier);
		}

		// pre: if aIdentifier is empty
		if ((aIdentifier == null) || (aIdentifier.length() == 0))
		{
			return;
		}

		// The entry leaves the buffer before the database write, so committing the same id twice
		// does nothing the second time.
		TSyncId syncId = bufferedIds.remove(aIdentifier);

		if (syncId == null)
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag, "SYNC - BMapping, commit() - Id = " + aIdentifier + " doesn't exist");
			}
			return;
		}

		// The sync date and server id are set before the switch so an insert or update writes them
		// with the rest of the row.
		syncId.setSyncDate(System.currentTimeMillis());
		syncId.setServerId(aSyncId);

		// State 1 inserts, 2 updates, 3 and 5 delete; any other state is dropped from the buffer
		// without touching the database.
		switch (syncId._state)
		{
			case 1:
			{
				insertRecord(syncId, true);
				break;
			}
			case 2:
			{
				// The hashcode is narrowed to int here, so any high bits are lost before it
				// reaches the update.
				updateRecord(syncId.getId(), syncId.mServerId, (int) syncId
						.getHashcode(), syncId.getStatus(), syncId
						.getSyncDate(), syncId.getServerEtag(), true);
				break;
			}
			case 3:
			case 5:
			{
				deleteRecord(syncId.getId(), true);
				break;
			}
			default:
			{
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.logTag, "SYNC - BMapping, commit() - unknown state");
				}
			}
		}
	}

	/**
	 * This method loads sync infos as last synchronization date and state of
	 * synchronized local items.
	 */
	public final void loadSyncInfos()
	{
		String[] columns = { "lastStartSync",
				"lastEndSync" };

		String selection = "dbId=?";
		String[] selectionArgs = { dbId };

		Cursor cursor = context.getContentResolver().query(Sync.LastSyncInf.contentUri, columns, selection, selectionArgs, null);
		// With no last-sync row, the mapping rows are not read either and loadedIds stays as it
		// was.
		if (cursor == null || !cursor.moveToFirst())
		{
			if (cursor != null)
				cursor.close();
			return;
		}
		lastStartSync =	cursor.getLong(0);
		lastEndSync = cursor.getLong(1);
		cursor.close();

		cursor = context.getContentResolver().query(Sync.Ids.contentUri, getColumns(), selection, selectionArgs, null);
		if (cursor == null || !cursor.moveToFirst())
		{
			if (cursor != null)
				cursor.close();
			return;
		}
		// This check repeats the moveToFirst test above; a cursor that moved to a first row never
		// counts zero.
		if(cursor.getCount() == 0)
		{
			cursor.close();
			return;
		}
		// The empty flag is cleared only here and set again only in removeAll; insertRecord
		// leaves it unchanged.
		empty = false;		
		loadedIds = new HashMap<String, TSyncId>(cursor.getCount());
		
		// Get mapping record informations
		String itemId = null;
		int hashcode = 0;
		int status = 0;
		String syncId = null;
		String serverEtag = null;
		long accountId = 0;
		do
		{
			itemId = cursor.getString(0);
			hashcode = cursor.getInt(1);
			status = cursor.getInt(2);
			syncId = cursor.getString(3);
			accountId = cursor.getLong(4);
			if (!useExtendedColumns)
			{
				if (logEnabled)
				{
					Log.d(CoreConfig.logTag, "SYNC - loadSyncInf() - Read Id = " + itemId + " syncId = " + syncId + " Hash code = " + hashcode + " status = " + status);
				}
				TSyncId tempSync = new TSyncId(itemId, syncId, hashcode, false, true, status);
				tempSync.setAccountId(accountId);
				loadedIds.put(itemId, tempSync);
				// With the base columns there is no column 5, so the etag read below is skipped.
				continue;
			}
			if (logEnabled)
			{
				// This log runs before serverEtag is read, so it prints the previous row's etag,
				// or null on the first row.
				Log.d(CoreConfig.logTag, "SYNC - loadSyncInf() - Read Id = " + itemId + " syncId = " + syncId + " Hash code = " + hashcode + " status = " + status + " serverEtag = " + serverEtag);
			}
			serverEtag = cursor.getString(5);
			TSyncId tempSync = new TSyncId(itemId, syncId, hashcode, false, true, status);
			tempSync.setServerEtag(serverEtag);
			tempSync.setAccountId(accountId);

			loadedIds.put(itemId, tempSync);
		}
		while (cursor.moveToNext());
		cursor.close();
	}

	/**
	 * This method writes the last synchronization information to storage.
	 */
	public final void flush()
	{
		saveLastSyncInf();
	}

	/**
	 * This method writes the last synchronization information to storage.
	 */
	public final void commitLastSync()
	{
		saveLastSyncInf();
	}

	// --- Local methods
	/**
	 * This method allows to save last synchronization information (last
	 * synchronization date) into permanent storage after current synchronization
	 * complete.
	 */
	private void saveLastSyncInf()
	{
		// Without persistence the dates stay in memory only and are lost with this object.
		if (persistent)
		{
			ContentValues values = new ContentValues();
			values.put("lastStartSync", lastStartSync);
			values.put("lastEndSync", lastEndSync);

			// update
			String where = "dbId=?";
			String[] whereArgs = {dbId};
			// Update first and insert only when no row matched, so each dbId keeps a single
			// last-sync row.
			int nbRowUpdated = context.getContentResolver().update(Sync.LastSyncInf.contentUri, values, where, whereArgs);
			if (nbRowUpdated == 0)
			{
				// insert if update returns nbRowUpdated = 0
				values.put("dbId", dbId);
				context.getContentResolver().insert(Sync.LastSyncInf.contentUri, values);
			}
		}
	}
	
	/**
	 * This method allow to delete last synchronisation information from
	 * permanent storage and removes all local items from mapping table.
	 * 
	 * After this method is called last sync dates are reset and the mapping
	 * table is empty.
	 * 
	 */
	public final void removeAll()
	{

		if (persistent)
		{
	    	// delete last synchronization record
			String where = "dbId=?";
			String[] selectionArgs = {dbId};
	    	context.getContentResolver().delete(Sync.LastSyncInf.contentUri, where, selectionArgs);
	    	// delete local items in mapping table
			String whereIds = "dbId=?";
			String[] selectionArgsIds = { dbId };
	    	context.getContentResolver().delete(Sync.Ids.contentUri, whereIds, selectionArgsIds);
		}
		// reset all field used by mapping
		lastStartSync = 0;
		lastEndSync = 0;
		empty=true;
		mappedIds.clear();
		bufferedIds.clear();
		loadedIds = null;
        if (logEnabled)
		{
        	Log.d(CoreConfig.logTag, "SYNC - BMapping, removeAll()");
		}
	}

	/**
	 * remove all rows with dbId equal to 2 for the specified source account.
	 * 
	 * @param a_DbId
	 *            not used, dbId 2 is always used
	 * @param a_ExtraLParam
	 *            the source account
	 * 
	 */
	public static void removeByAccountId(Context context, int a_DbId,
			long a_ExtraLParam)
	{
		// Delete local items in mapping table having dbId = 2 and accountId =
		// a_ExtraLParam
		String where = "dbId"
				+ "=? AND "
				+ "extraLParam" + "=?";
		// The dbId argument is ignored; "2" is always the dbId matched.
		String[] selectionArgs = { "2", String.valueOf(a_ExtraLParam) };
		context.getContentResolver().delete(Sync.Ids.contentUri, where,
				selectionArgs);

		if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - BMapping, removeAll() with a_DbId 2 a_ExtraLParam = "
					+ a_ExtraLParam);
		}
	}

	/**
	 * Removes all last sync informations from permanent storage for datas
	 * contained in the specified array
	 * 
	 * @param context
	 *            the context to get db access
	 * @param dbIds
	 *            the databases to deal with
	 */
	public static void removeDatabases(Context context, int[] dbIds)
	{
		if(logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - BMapping, removeAll() with dbIds = " + Arrays.toString(dbIds));
		}

		if(dbIds == null)
		{
			return;
		}

		// Builds one placeholder per id, for example three ids give " IN (?,?,?)", with values
		// bound as arguments rather than written into the SQL.
		String clause = "";
		String[] dbIdsForDb = new String[dbIds.length];
		int i = 0;
		for (int dbId : dbIds)
		{
			clause += "?,";
			dbIdsForDb[i++] = String.valueOf(dbId);
		}

		// Only an empty array gets here with no placeholders; returning avoids sending "IN ()" to
		// the provider.
		if(clause.length() == 0)
		{
			Log.w(CoreConfig.logTag, "SYNC - BMapping, removeAll() with invalid databases.");
			return;
		}
		clause = " IN (" + clause.substring(0, clause.length() - 1) + ")";

		// delete last synchronization record
		int deleted = context.getContentResolver().
				delete(Sync.LastSyncInf.contentUri, "dbId" + clause, dbIdsForDb);
		int deletedMappings = context.getContentResolver().
				delete(Sync.Ids.contentUri, "dbId" + clause, dbIdsForDb);
		if(logEnabled)
		{
			Log.v(CoreConfig.logTag, "SYNC - BMapping, removeAll() - deleted entries: lastsyncinf="+deleted+", mapping="+deletedMappings);
		}
	}

	/**
	 * This method store informations into Mapping database for a local item
	 * referenced by the specified local id .
	 * 
	 * @param SyncItemId
	 *            TSyncId object to store
	 * @param inSync
	 *            <code>true</code> if the insertion is done in batch mode
	 */
	public final void insertRecord(TSyncId SyncItemId, boolean inSync)
	{
		if (persistent)
		{
			ContentValues values = new ContentValues();
			values.put("dbId", dbId);
			values.put("itemId", SyncItemId.getId());
			values.put("hashcode", SyncItemId.getHashcode());
			values.put("status", SyncItemId.getStatus());
			values.put("syncId", SyncItemId.mServerId);
			values.put("extraLParam", SyncItemId.getAccountId());
			values.put("extraSParam", SyncItemId.getServerEtag());

			// A sync date of zero or less is left out so the column keeps its stored or default
			// value.
			if (SyncItemId.getSyncDate() > 0)
			{
				values.put("syncDate", SyncItemId.getSyncDate());
			}

			if (inSync)
			{
				// The collector is created lazily and set to null again by applyBatch, so queued
				// operations reach the database only when applyBatch runs.
				if (batchCollector == null)
				{
					batchCollector = new BatchModeCollector(context, Sync.authority);
				}

				ContentProviderOperation request =
						ContentProviderOperation.newInsert(Sync.Ids.contentUri).withValues(values).build();

				batchCollector.addInsert(request);
			}
			else
			{
				context.getContentResolver().insert(Sync.Ids.contentUri, values);
			}
		}

		// An existing in-memory entry is kept, so a repeated insert for the same id does not
		// replace the earlier object.
		if (!mappedIds.containsKey(SyncItemId.getId()))
		{
			mappedIds.put(SyncItemId.getId(), SyncItemId);
		}
		if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - addSyncInf() - Add Id = "
					+ SyncItemId.getId() + " Hash code = "
					+ SyncItemId.getHashcode());
		}
	}

	/**
	 * Updates values for a local item.
	 * 
	 * @param mLocalId db id for the item to update
	 * @param mServerId the new server id.
	 * @param hashcode
	 *            the new hashcode
	 * @param mStatus
	 *            the new status
	 * @param syncTime
	 *            the time of synchronization
	 * @param aServerEtag
	 *            the new server ETag
	 * @param aInSync
	 *            <code>true</code> if the method is called during a
	 *            synchronization process (so the method can be used in batch
	 *            mode)
	 */
	public final void updateRecord(String mLocalId, String mServerId, long hashcode, int mStatus,
			long syncTime, String aServerEtag, boolean aInSync)
	{

		ContentValues values = null;

		if (persistent)
		{
			values = new ContentValues();

			values.put("hashcode", hashcode);
			values.put("status", mStatus);
			values.put("syncId", mServerId);
			values.put("extraSParam",	aServerEtag);

			if (syncTime > 0)
			{
				values.put("syncDate", syncTime);
			}

			if (aInSync)
			{
				if (batchCollector == null)
				{
					batchCollector = new BatchModeCollector(context, Sync.authority);
				}
				String where = "itemId=? and " +
						"dbId=?";
				String[] selectionArgsIds = { mLocalId, dbId };

				ContentProviderOperation request =
						ContentProviderOperation.newUpdate(Sync.Ids.contentUri).withValues(values).
								withSelection(where, selectionArgsIds).build();

				batchCollector.addUpdate(request);
			}
			else
			{
				String whereIds = "itemId=? and " +
						"dbId=?";
				String[] selectionArgsIds = { mLocalId, dbId };
				context.getContentResolver().update(Sync.Ids.contentUri, values, whereIds, selectionArgsIds);
			}

		}

		// Only the status of the cached entry changes; its hashcode, server id and etag keep their
		// old values in memory.
		if (mappedIds.containsKey(mLocalId))
		{
			TSyncId syncId = mappedIds.get(mLocalId);
			syncId.mStatus = mStatus;
			mappedIds.put(mLocalId, syncId);
		}
	}

    /**
     * Remove the mapping record in database.
     * 
     * Process is the same than render in insertRecord and updateRecord. If
     * <code>InSync</code> is true, the delete task is transmitted to the batch
     * collector. Calling this method with <code>InSync</code> at true without a
     * <code>commit</code> call in the process can cause errors in future calls.
     * 
     * @param localId the identifier to delete
     * @param inSync <code>true</code> if the method is called during a
     * sync-process
     */
	public final void deleteRecord(String localId, boolean inSync)
	{

		if (persistent)
		{
			String whereIds = "itemId=? and dbId=?";
			String[] selectionArgsIds = { localId, dbId };
			if (inSync)
			{
				if (batchCollector == null)
				{
					batchCollector = new BatchModeCollector(context, Sync.authority);
				}
				ContentProviderOperation request = ContentProviderOperation.newDelete(Sync.Ids.contentUri).withSelection(whereIds, selectionArgsIds).build();
				batchCollector.addDelete(request);
			}
			else
			{
				context.getContentResolver().delete(Sync.Ids.contentUri, whereIds, selectionArgsIds);
			}
		}

		// The cached entry is removed at once even when the database delete is still queued in the
		// batch.
		mappedIds.remove(localId);
	}

	/**
	 * Perform a 'commit batch'. This method commits all tasks waiting in the
	 * buffer batchCollector and then clear the buffer.
	 * 
	 */
	public final void applyBatch()
	{
		if(logEnabled) Log.d(CoreConfig.logTag, "SYNC - batchApply.");

		if (batchCollector != null)
		{
			// The collector is dropped after commit so the next batched call starts a new, empty
			// collector.
			batchCollector.commit();
			batchCollector = null;
		}
	}

	/**
	 * Reads server ids of the mapping records with dbId 1.
	 * 
	 * @return an empty HashMap in case of failure
	 */
	public static Map<String, String> getServerIds(Context context, int a_SourceCA)
	{
		if(logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - getServerIds()");
		}
		HashMap<String, String> serverIds = null;

		String[] columns = { "itemId",
				"syncId" };

		String selection = "dbId=?";
		// The a_SourceCA argument is ignored; rows with dbId "1" are always read.
		String[] selectionArgs = { "1" };

		Cursor cursor = context.getContentResolver().query(Sync.Ids.contentUri, columns, selection, selectionArgs, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					serverIds = new HashMap<String, String>(cursor.getCount());
					String localId = null;
					String serverId = null;
					do
					{
						localId = cursor.getString(0); 
						serverId = cursor.getString(1);
						serverIds.put(localId, serverId);
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
		}

		if (serverIds == null)
		{
			// Callers always get a map, never null, even when the query fails or matches nothing.
			serverIds = new HashMap<String, String>(0);
		}
		if(logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - getServerIds(): found " + serverIds.size() + " account(s) in mapping.");
		}

		return serverIds;
	}

	/**
	 * <p>
	 * Checks if specified identifier exists in mapping table.
	 * </p>
	 * 
	 * @param mappedId
	 *            the local ID
	 */
	public final boolean exists(String mappedId)
	{
		if (TextUtils.isEmpty(mappedId))
		{
			return false;
		}

		// This checks the in-memory map only, so it reflects loadMapping and later calls, not the
		// database itself.
		boolean exist = (mappedIds != null ? mappedIds.containsKey(mappedId) : false);

		if (logEnabled)
		{
			Log.d(CoreConfig.logTag, "SYNC - exist() - Id = " + mappedId + " => " + exist);
		}
		return (exist);
	}

	/**
	 * Removes specified id.
	 * 
	 * @param mappedId
	 *            identifier of TSyncId record to remove
	 */
	public final void removeRecord(String mappedId)
	{
		deleteRecord(mappedId, false);
	}
	/**
	 * <p>
	 * This method returns the number of entries with status 0
	 * for this reference.
	 * </p>
	 * 
	 * @return an integer that represents the number of pending data of this
	 *         reference
	 */
	public final int countPending()
	{
		int count = 0;
		if(mappedIds != null && mappedIds.size()>0)
		{
			for (Map.Entry<String, TSyncId> entry : mappedIds.entrySet())
			{
				if(entry!=null) 
				{
					TSyncId value = entry.getValue();
					if(value!=null)
					{
						if (value.mStatus == 0)
						{
							count++;
						}
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * <p>
	 * Provides a list of pending data (i.e. with status 0) encoded in
	 * a {@link LinkedHashMap} where the key represents the account id
	 * and the value is the number of items.
	 * </p>
	 *
	 * @return a {@link LinkedHashMap} that contains all data found in mapping
	 *         table
	 */
	public final LinkedHashMap<Long, Integer> countPendingByAccount()
	{
		LinkedHashMap<Long, Integer> pendingData =
				new LinkedHashMap<Long, Integer>();
		if(mappedIds != null && mappedIds.size()>0)
		{
			for (Map.Entry<String, TSyncId> entry : mappedIds.entrySet())
			{
				if(entry!=null) 
				{
					TSyncId value = entry.getValue();
					if (value!=null)
					{
						if (value.mStatus == 0)
						{
							Integer nbSameAccount = pendingData.get(value
									._accountId);
							try
							{
								// The counter is boxed, so ++nbSameAccount builds a new Integer
								// that must be put back into the map.
								pendingData.put(
										value._accountId,
										nbSameAccount == null ? 1
												: ++nbSameAccount);
							}
							catch (UnsupportedOperationException e)
							{
								Log.e(CoreConfig.logTag, "SYNC - MAPPING: Bad value of source. ", e);
							}
						}
					}
				}
			}
		}
		
		return pendingData;
	}

	/**
	 * Replaces the in-memory mapping with the rows stored for this dbId; if the query returns
	 * null, the previous map is kept.
	 */
	public final void loadMapping()
	{
		String[] columns = getColumns();

		String selection = "dbId=?";
		String[] selectionArgs = {dbId};

		Cursor cursor = context.getContentResolver().query(Sync.Ids.contentUri, columns, selection, selectionArgs, null);

		if(cursor == null)
		{
			return;
		}
		try
		{
			
			// The map is replaced even when the cursor has no rows, leaving an empty mapping.
			mappedIds = new HashMap<String, TSyncId>(cursor.getCount());
			
			// Get mapping record informations
			String itemId = null;
			int hashcode = 0;
			int status = 0;
			String syncId = null;
			long accountId = 0;
			while(cursor.moveToNext())
			{
				itemId = cursor.getString(0);
				hashcode = cursor.getInt(1);
				status = cursor.getInt(2);
				syncId = cursor.getString(3);
				accountId = cursor.getLong(4);
				if (logEnabled)
				{
					Log.d(CoreConfig.logTag, "SYNC - loadSyncInf() - Read Id = " + itemId + " syncId = " + syncId + " Hash code = " + hashcode + " status = " + status);
				}
				TSyncId tempSync = new TSyncId(itemId, syncId, hashcode, false, true, status);
				tempSync.setAccountId(accountId);
				mappedIds.put(itemId, tempSync);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	private String[] getColumns()
	{
		// useExtendedColumns is never set to true in this class, so the base column set is always
		// returned.
		return useExtendedColumns ? extendedColumns : baseColumns;
	}
}
