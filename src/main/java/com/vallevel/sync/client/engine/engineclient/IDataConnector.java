package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;

import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @par Purpose
 * This interface provides specifications for data connector. All Sync client implementation
 * should implement this class.
 *
 */
public interface IDataConnector {

	/**
	 * Key under which a sync event value is passed in option maps. The string value itself is the
	 * contract, so it must not change.
	 */
	public final static String SYNC_EVENT = "SE";
	public final static String IS_FOR_SYNC = "SYNC";
	public final static String CONNECTOR_PARAM_KEY = "CONNECTOR_PARAM";
	public final static String UI_PARAMETER_KEY = "UI";
	public final static String DEVICE_PARAMETER_KEY = "DEVICE";
	public final static String AUTHENTICATION_KEY = "AUTHENTICATION";
	/**
	 * Option key for cancel and resume handling. The short keys "SE", "CR", "PF" and "AC" are
	 * matched by exact string, so renaming one breaks every lookup that uses it.
	 */
	public final static String CANCEL_RESUME = "CR";

	/**
	 * Additional parameter keys. Each must stay distinct from the other keys in this interface,
	 * because a shared value would make one option overwrite another in the same map.
	 */
	public final static String ADDITIONALPARAM_ADDPIMFACTORY = "PF";	
	public final static String ADDITIONALPARAM_ACCOUNTCONTROLLER = "AC";

	/**
	 * Gets the capabilities that this connector supports (see
	 * {@link IDataConnector}).
	 * 
	 * @preconditions
	 * This method may be called at all moments.
	 * 
	 * @return The capabilities that this connector supports. May be null if not
	 * implemented.
	 */
	public TConnectorCapabilities getCapabilities();

	/**
	 * Sets SyncML data store. The connector must use specified data store for
	 * all read operations of items and folders.
	 * 
	 * @preconditions
	 * This method may be called at all moments. Specified date store must be the
	 * only one used for read operations.
	 * 
	 * @param dataStore A SyncML data store.
	 */
	public void setDataStore(TDataStore dataStore);

	/**
	 * Gets SyncML data store that was specified in last call to
	 * {@link #setDataStore(TDataStore)}.
	 * 
	 * @preconditions
	 * This method may be called at all moments.
	 * 
	 * @return The SyncML data store used by connector.
	 */
	public TDataStore getDataStore();

	/**
	 * Called before the synchronization session starts.
	 * 
	 * @preconditions
	 * This method is called before an open or moves to server.
	 * 
	 * @throws SyncException if connector is unable to start properly.
	 */
	public void init(Map<String, Object> options, DataInputStream in) throws SyncException;

	/**
	 * Opens the connector to access the underlying data store.
	 *
	 * @preconditions
	 * This method is called after a successful call to {@link #init(Map, DataInputStream)}.
	 *
	 * @return The result of the operation:
	 * - <code>true</code> if the 'init' and 'open' are needed
	 * - <code>false</code> otherwise
	 * @throws SyncException if connector is unable to open the underlying data store.
	 * @throws IOException 
	 */
	public boolean open(int mode) throws SyncException, IOException;
    
    /**
     * Close DataOutputStream when run synchronization
     *
     * @preconditions
     * This method is called after a successful call to {@link #init(Map, DataInputStream)}.
     *
     * @throws SyncException if connector is unable to close.
     */
    public void close(DataOutputStream out) throws SyncException;

	/**
	 * Initialize Connector if needed.
	 *
	 * @preconditions
	 * This method is called before run synchronization.
	 *
	 * @throws IOException if initialize fail.
	 */
	public void initConnector(Context activity, int mode, Map<String, String> arr, Map<String, Object> ParamToDatB) throws IOException;
	
	/**
	 * Indicates whether or not the connector would like to use it's own Sync adapter. 
	 * 
	 * @preconditions
	 * This method may be called at all moments.
	 * 
	 * @return True if connector need an own Sync Adapter.
	 */
	public boolean useNatifSyncAdapter(); 

	/**
	 * Indicates whether or not the device information should be sent.
	 * @preconditions
	 * This method may be called at all moments.
	 */
	public boolean sendDevInf();

	/**
	 * Tells the engine whether the connector needs the number of changes before items are
	 * exchanged.
	 */
	public boolean checkNumberOfChangeRequired();

	/**
	 * Final teardown hook for the connector, separate from close(DataOutputStream), which takes
	 * the stream to write to.
	 */
	public void terminate();
	
	/**
	 * Gets the number of items in connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}.
	 *
	 * @return The count of items in database.
	 * @throws SyncException if something goes wrong.
	 */
	public int getCount() throws SyncException;

    /**
     * Returns parameters useful for itemId generation for faster Account creation 
     */
    public String getParameters();
    
    /**
     * Gets the local name.
     *
     * @preconditions
     * This method is called whenever the local name is needed.
     *
     * @return An human readable string used to recognize local data store.
     */
    public String getLocalName();
	
	/**
	 * Adds specified item to connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}.
	 * 
	 * @param item An item to add to connector database.
	 * 
	 * @return A unique id of added item.
	 * @throws SyncException if something goes wrong.
	 */
	public TSyncId addEntry(TSyncItem item) throws SyncException;

	/**
	 * See {@link IBatchModeCollector#batchModeUpdateItemsHashcode} for description.
	 */
	public void batchModeUpdateItemsHashcode(
			List<TBatchCmd> itemsUpdated,
			Map<TSyncItem, TSyncId> idToIndex);

	/**
	 * See {@link IBatchModeCollector#batchModeOnSaveItems} for description.
	 */
	public void batchModeOnSaveItems(
			List<TBatchCmd> itemsAdded,
			Map<TSyncItem, TSyncId> idToIndex);
	
	/**
	 * Deletes item specified by unique id from connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}. Specified unique is an id previously returned by
	 * calls to {@link #addEntry(TSyncItem)}.
	 * 
	 * @param id A unique id of item to delete.
	 * @throws SyncException if something goes wrong.
	 * @throws IOException 
	 */
	public void deleteEntry(String id) throws SyncException, IOException;
	
	/**
     * Manages the soft deletion of the specified items.
     *
	 * @return 'true' if the item has been actually deleted (soft delete was not performed).
	 * 
     * @preconditions
     * This method is called after a successful sequence of calls to
     * {@link #open(int)}. Specified unique is an id previously returned by
     * calls to {@link #addEntry(TSyncItem)}.
     *
     * @param itemIds Ids of the items to delete.
     */    
    public boolean manageSoftDelete(ArrayList<TSyncId> itemIds);
	
	/**
	 * Moves an entry from one folder to another.
	 *
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}. Specified unique is an id previously returned by
	 * calls to {@link #addEntry(TSyncItem)}.
	 *
	 * @param entryId A unique id of item to move.
	 * @param folderId A unique id of target folder.
	 * @throws SyncException if something goes wrong.
	 */
	public void moveEntry(TSyncId entryId, TSyncId folderId)
	throws SyncException;
		
	/**
	 * Updates item specified by unique id in connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}. Specified unique is an id previously returned by
	 * calls to {@link #addEntry(TSyncItem)}.
	 * 
	 * @param id A unique id of item to update.
	 * @param item A new item value.
	 * @return A new timestamp of specified item or -1 if timestamp not supported.
	 * @throws SyncException if something goes wrong.
	 * @throws IOException 
	 */
	public long replaceEntry(TSyncId id, TSyncItem item) throws SyncException, IOException;

	/**
	 * Compare item specified with the one specified by unique id in connector database.
	 * Return result of the comparison
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}. Specified unique is an id previously returned by
	 * calls to {@link #addEntry(TSyncItem)}.
	 * 
	 * @param item A new item value.
	 * @param conflictRule The rule applied when both versions differ.
	 * @return The item we keep if data are merged without any user intervention
	 * @throws SyncException if something goes wrong.
	 */
	public TSyncItem compareAndUpdate(TSyncItem item, ConflictRules conflictRule) throws SyncException;

	/**
	 * See {@link IBatchModeCollector#batchModeStart} for description.
	 */
	public void batchModeStart(List<String> addedObjectIds);

	/**
	 * See {@link IBatchModeCollector#batchModeEnd} for description.
	 */
	public IBatchModeCollector.BatchModeResult batchModeEnd();

	/**
	 * Retrieves the item specified by unique id from connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}. Specified unique is an id previously returned by
	 * calls to {@link #addEntry(TSyncItem)}.
	 * 
	 * @param id A unique id of item to retrieve. Can be null.
     * @param state State of the item.
     * @param optimize Delivered item may contain empty fields.
	 *
	 * @return The retrieved item. Null value indicates that item not found.
	 * @throws SyncException if something goes wrong.
	 */
	public TSyncItem getEntry(TSyncId id, int state, boolean optimize) throws SyncException;
	
	/**
	 * Creates the list of ids returned by {@link #nextSyncId(boolean)} and
	 * {@link #nextFolderId()}.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)}.
	 * 
	 * @throws SyncException if something goes wrong.
	 */
	public void createListIds(boolean filter, boolean checkClientId, long newerTimeStamp)
	throws SyncException;

	/**
	 * Indicates whether or not more unique ids can be retrieved from
	 * connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)} and {@link #createListIds(boolean, boolean, long)}.
	 * 
	 * @return True if more unique ids may be retrieved.
	 */
	public boolean hasNextId();
	
	/**
	 * Gets an unique id referencing an item in connector database.
	 * Id is returned only items in "filtered" folders. Items not selected
	 * are ignored (not returned).
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)} and {@link #createListIds(boolean, boolean, long)}.
	 * 
	 * @param start True if this is the first call to nextId. Else False.
	 * 
	 * @return The next available id.
	 * @throws SyncException if something goes wrong.
	 */
	public TSyncId nextSyncId(boolean start) throws SyncException;
	
	/**
	 * Indicates whether or not more unique ids can be retrieved from
	 * connector database.
	 *
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)} and {@link #createListIds(boolean, boolean, long)}.
	 *
	 * @return True if more  unique ids may be retrieved.
	 */
	public boolean hasNextFolderId();
	
	/**
	 * Gets an unique id referencing an item in connector database.
	 * 
	 * @preconditions
	 * This method is called after a successful sequence of calls to
	 * {@link #open(int)} and {@link #createListIds(boolean, boolean, long)}.
	 *
	 * @return The next available id.
	 */
	public TSyncId nextFolderId();
		
    /**
     * Sets the update status of the item (confirmation of WBS execution):
     *
     * @preconditions
     * This method is called after a successful call to {@link #nextSyncId(boolean)}.
     *
     * @param syncId A unique id of the item.
     * @param msgId Id of the message.
     * @param type Type of the status.
     */
	public void itemStatus(TSyncId syncId, String msgId, int type);
	
	/**
	 * Gets if the connector support options/parameters for merge data according to user's 
	 * preferences.
	 *
	 * @preconditions
	 * This method may be called at all moments.
	 *
	 * @return The filter fields.
	 */
	public TProperty[] getFilterFields();
	
	/**
	 * Returns the filter properties in String format. This is used by client to filter 
	 * the change-log which is based on the Filter-Properties
	 * 
	 * @return Filter Record-String
	 */
	public String getFilterRecord();
	
	/**
	 * Reports whether the connector still has items left to send, so the engine can continue in a
	 * further message.
	 */
	public boolean hasMoreData();

	/**
	 * Rule passed to compareAndUpdate that decides which version is kept when the client and server
	 * copies differ.
	 */
	public enum ConflictRules 
	{ 
		/** The client version wins. */
		CLIENT_WIN, 
		/** The server version wins. */
		SERVER_WIN,
		/** Both versions are merged. */
		MERGE
	}
}
