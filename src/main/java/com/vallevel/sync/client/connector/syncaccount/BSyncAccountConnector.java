package com.vallevel.sync.client.connector.syncaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.TConnectorParameters;
import com.vallevel.sync.client.engine.engineclient.BMapping;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TConnectorCapabilities;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TEncodingInf;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TSyncCapabilities;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sync connector that exposes the device's contact accounts as items; it only reports and deletes
 * accounts, adding and replacing always throw.
 */
public class BSyncAccountConnector implements IDataConnector
{
	private static final String TAG = "SYNC - BSyncAccountConnector - ";
	
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	
	private Context _context;
	protected int _DbId;
	
    private boolean _bNewCheckNumberOfChangedRequired = false;
    
	private SparseArray<ContactAccount> _items;
	private Iterator<TSyncId> _idsEnum;
	private List<TSyncId> _ids;
	private TConnectorParameters _parameters;
	
	private int _listIdCount;
	/** the capabilities */
	private TConnectorCapabilities _capabilities = new TConnectorCapabilities();
	private String _clientDbName;
	
	private AccountController _accountController;
	
	public BSyncAccountConnector()
	{
		_capabilities.UseHashCode = true;
		_capabilities.UseMapping = true;
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.OneItemPerPackage = false;
		_capabilities.SupportTruncatedItem = false;
		_capabilities.FolderContentType = null;
		
		_capabilities.ContentType = BSyncAccountObjectEncoder.CONTENT_TYPE;
	}

	@Override
	public void initConnector(Context i_Context, int i_DbId, Map<String, String> i_Parameters, Map<String, Object> i_Objects) throws IOException
	{
		_DbId = i_DbId;
		_context = i_Context;
		// The account controller must be passed under "AC"; deleteEntry throws without it, and
		// open and loadIds would fail on null.
		_accountController = (AccountController)i_Objects.get("AC");
		String dbName = i_Parameters.get("DbName");
		if(!TextUtils.isEmpty(dbName))
		{
			_clientDbName = dbName;
		}
		else
		{
			// no name given, use the factory's name for this db id
			_clientDbName = BConnectorFactory.getDbName(i_DbId);
		}
	}

	@Override
	public boolean useNatifSyncAdapter() 
	{
		return false;
	}
	
	/**
	 * return the capabilities of the object
	 * 
	 * @return the capabilities of the object
	 * @see {@link com.vallevel.sync.client.engine.engineclient.TConnectorCapabilities}
	 */
	@Override
	public final TConnectorCapabilities getCapabilities()
	{
		return _capabilities;
	}
	
	@Override
	public String getLocalName()
	{
		return _clientDbName;
	}
	
	/**
	 * initialize this object with the given parameters
	 * 
	 * @param i_Stream the input stream
	 * @throws SyncException
	 */
	@Override
	public void init(Map<String, Object> i_Parameters, DataInputStream i_Stream) throws SyncException
	{
		_parameters = (TConnectorParameters)i_Parameters.get("UI");
	}

	/**
	 * Close the data connector, nothing to save
	 *
	 */
	@Override
	public void terminate()
	{
	}
	
	/**
	 * open the connection with the underlying physical DB/object
	 *
	 * @param i_iSyncMode
	 * @return true if the sync mode is from client
	 * @throws SyncException
	 */
	@Override
	public boolean open(int i_iSyncMode) throws SyncException
	{
		if(LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"open, sync mode = "+i_iSyncMode);
		// Each session starts with no pending recount; only a successful delete sets it again.
		_bNewCheckNumberOfChangedRequired = false;
		final List<ContactAccount> accounts = _accountController.getContactAccounts();
		// Items are keyed by the account local id, which is also the sync id string sent to the
		// server; a duplicate local id keeps only the last account.
		_items = new SparseArray<ContactAccount>(accounts.size());
		for (ContactAccount account : accounts)
		{
			_items.put(AccountTools.getAccountLocalId(account), account);
		}
		// The return value tells the engine whether changes flow from the client for this mode.
		return PARSERENUM.SyncMode.isFromClient(i_iSyncMode);
	}

	/**
	 * Close the data, nothing to save
	 * @param a_res output data
	 * @throws SyncException
	 */
	@Override
	public void close(DataOutputStream a_res) throws SyncException
	{
	}	
	
	/**
	 * Used to know the type of the store
	 *
	 * @return the data store
	 */
	@Override
	public TDataStore getDataStore()
	{
		TDataStore store = new TDataStore();
		store.SourceRef = _clientDbName;
		
		// Set encoding pref
		store.EncodingPref = new TEncodingInf();
		store.EncodingPref.ContentType = BSyncAccountObjectEncoder.CONTENT_TYPE;
		store.EncodingPref.Version = BSyncAccountObjectEncoder.CONTENT_TYPE_VERSION;
		
		store.DecodingPref = store.EncodingPref;
		
		store.SyncModes = new int[2];
		// Only sync modes 3 and 4 are advertised for this store.
		store.SyncModes[0] = 3;
		store.SyncModes[1] = 4;
		
		store.SyncCapabilities = new TSyncCapabilities[1];
		store.SyncCapabilities[0] = getSyncCapabilities();
		
		store.SupportHierarchicalSync = false;
		store.MaxGuidSize = 0;
		store.Memory = null;
		return store;
	}

	private TSyncCapabilities getSyncCapabilities()
	{
		TSyncCapabilities sc = new TSyncCapabilities();
		sc.ContentType = BSyncAccountObjectEncoder.CONTENT_TYPE;
		sc.Version = BSyncAccountObjectEncoder.CONTENT_TYPE_VERSION;
		int size = BSyncAccountObjectEncoder.PROPERTIES.length;
		sc.Properties = new TProperty[size];
		for(int i=0;i<size;i++)
		{
			sc.Properties[i] = new TProperty();
			sc.Properties[i].Name = BSyncAccountObjectEncoder.PROPERTIES[i];
		}
		
		// Index 2 is "MODE" in the encoder's property list; its values match the encoded mode, 1
		// for read-only and 2 otherwise. Reordering PROPERTIES breaks this.
		sc.Properties[2].ValEnums = new String[2];
		sc.Properties[2].ValEnums[0] = "1";
		sc.Properties[2].ValEnums[1] = "2";
		return sc;
	}

	/** 
	 * The given data store is ignored
	 * 
	 * @param a_DataStore
	 */
	@Override
	public void setDataStore(TDataStore a_DataStore)
	{
	}	
		
	/**
	 * build the list of ids this connector has
	 * 
	 * @param a_bDeleteRequired 
	 * @param a_bNeedAll 
	 * @param a_sincetime
	 * @throws SyncException
	 */
	@Override
	public void createListIds(boolean a_bDeleteRequired, boolean a_bNeedAll, long a_sincetime) throws SyncException
	{
		if(LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"createListIds");
		_bNewCheckNumberOfChangedRequired = false;
		// the ids are only loaded at the 1st call, the 2nd call reuses them then resets the list
		if(_listIdCount==0)
		{
			_ids = loadIds();
		}
		// With no ids the previous iterator is kept, so hasNextId may still report ids from an
		// earlier pass.
		if (_ids !=null && _ids.size() > 0)
		{
			_idsEnum = _ids.iterator();
		}
		_listIdCount++;
		if(_listIdCount==2)
		{
			_ids = null;
			_listIdCount=0;
		}
	}
	
	
	/**
	 * Builds sync ids for non-slave accounts only; slave accounts are not synced but their hashes
	 * are remembered in preferences.
	 */
	private List<TSyncId> loadIds()
	{
		if(LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"loadIds, has slave management");
		List<TSyncId> ids = new ArrayList<TSyncId>();
		int resId;
		boolean newSlave = false;
		ArrayList<Integer> slaveIds = getSlaveIds(_context);
		for (int index=0; index<_items.size(); index++)
		{
			resId = _items.keyAt(index);
			ContactAccount account = _items.get(resId);
			// The change hash covers name, type and read-only flag, so any of them changing makes
			// the item look modified; for example "a|#|b|#|true".hashCode().
			String vHashCode = account.name + BSyncAccountObjectEncoder.SEPARATOR + account.type + BSyncAccountObjectEncoder.SEPARATOR + account.readOnly;
		    int iHashCode = vHashCode.hashCode();
			if(!account.isSlave())
			{
				if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG+"loadIds: account name="+account.name+", type="+account.type+", id="+resId+", hashcode="+iHashCode);
				// Timestamp is 0 because change detection relies on the hash code alone.
				ids.add(new TSyncId(String.valueOf(resId), 0L, iHashCode));
			}
			else
			{
				if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG+"loadIds: SLAVE account name="+account.name+", type="+account.type+", id="+resId+", hashcode="+iHashCode+", caHash = "+account.hashCode());
				int hashCode = account.hashCode();
				// Only a new slave hash forces a save, so the preferences are rewritten only when
				// the set grows.
				if(!slaveIds.contains(hashCode))
				{
					newSlave = true;
					slaveIds.add(hashCode);
				}
			}
		}
		if(newSlave && slaveIds.size()>0)
		{
			BSyncAccountConnector.saveSlaveIds(_context, slaveIds);
		}
		return ids;
	}
	
	/**
	 * Stores the list as "count" plus "hashcode_0".."hashcode_{count-1}" in the "slaveAccounts"
	 * preferences; apply writes asynchronously.
	 */
	private static void saveSlaveIds(Context context, ArrayList<Integer> slaveIds)
	{
		if(slaveIds==null || context==null)
		{
			return;
		}
		SharedPreferences pref = context.getSharedPreferences("slaveAccounts", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("count", slaveIds.size());
		int cpt=0;
		for(Integer hashCode:slaveIds)
		{
			String key = "hashcode_"+cpt;
			editor.putInt(key, hashCode);
			cpt++;
			if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG+"loadIds: save slaveId = "+hashCode);
		}
		editor.apply();
	}

	/**
	 * Reads the list written by saveSlaveIds. A missing key and a stored hash of 0 both read as 0
	 * and are skipped, so an account whose hash is 0 is never remembered.
	 */
	public static ArrayList<Integer> getSlaveIds(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("slaveAccounts", Context.MODE_PRIVATE);
		ArrayList<Integer> slaveIds = new ArrayList<Integer>();
		int count = pref.getInt("count", 0);
		for(int i=0; i<count; i++)
		{
			String key = "hashcode_"+i;
			int hashcode = pref.getInt(key, 0);
			if(hashcode != 0)
			{
				if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG+"getSlaveIds: load slaveId = "+hashcode);
				slaveIds.add(hashcode);
			}
		}
		return slaveIds;
	}
	
	/**
	 * return True if there are more ids to read
	 *
	 * @return True if there are more ids to read
	 */
	@Override
	public boolean hasNextFolderId()
	{
		return false;
	}
	
	/**
	 * Return the next folder SyncId
	 *
	 * @return the next folder SyncId
	 */
	@Override
	public TSyncId nextFolderId()
	{
		return null;
	}

	/**
	 * checks if the data connector has more ids
	 * 
	 * @return true if the connector has more ids
	 */
	@Override
	public boolean hasNextId()
	{
		return ((_idsEnum==null) ? false : _idsEnum.hasNext());
	}

	/**
	 * get the next id
	 *
	 * @return the next id or null if there are no more ids
	 */
	@Override
	public TSyncId nextSyncId(boolean a_bNeedAll)
	{
		return (!hasNextId() ? null : _idsEnum.next());
	}
	
	/**
	 * replacing an entry is not supported
	 */
	@Override
	public long replaceEntry(TSyncId a_Id, TSyncItem o) throws SyncException
	{
		// Error code 11 is also used for a missing account or controller.
		throw new SyncException(11);
	}
	
	/**
	 * add a new entry to this connector, not supported
	 * 
	 * @param a_NewObject the new entry
	 * @throws SyncException
	 */
	@Override
	public TSyncId addEntry(TSyncItem o) throws SyncException
	{
		throw new SyncException(14);
	}
	
	/**
	 * delete an entry in this connector
	 * @param a_Id the SyncId entry to delete
	 * @throws SyncException
	 */
	@Override
	public void deleteEntry(String a_Id) throws SyncException
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"deleteEntry: a_Id:"+a_Id);
		
		if(_accountController==null)
			throw new SyncException(11);
		
		if(TextUtils.isEmpty(a_Id))
			throw new SyncException(11);
		// A non-numeric id throws NumberFormatException rather than SyncException.
		int iSyncId = Integer.parseInt(a_Id);
		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"deleteEntry: iSyncId:"+iSyncId);
		int localId;
		List<ContactAccount> existingAccounts = new ArrayList<ContactAccount>();
		// Iterates a clone because matching entries are removed from _items during the loop.
		SparseArray<ContactAccount> copyItems = _items.clone();
		for (int i=0; i < copyItems.size(); i++)
		{
			localId = copyItems.keyAt(i);
			if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"deleteEntry: parse items Id:"+localId);
			ContactAccount account = copyItems.get(localId);
			if(account!=null)
			{
				if(localId==iSyncId)
				{
					_items.remove(localId);
					if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"deleteEntry: a_Id:"+a_Id+" account name="+account.name+", type="+account.type+", id="+localId);
					_bNewCheckNumberOfChangedRequired = true;
					// Drops the mapping rows for this account so a later session does not refer to
					// it.
					BMapping.removeByAccountId(_context, 2, localId);
				}
				else
				{
					if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"deleteEntry: add account name"+account.name+" account type "+account.getType());
					// Every remaining account is collected, and the full list is pushed to the
					// controller below, replacing what it holds.
					existingAccounts.add(account);
				}
			}
			else
			{
				if(CoreConfig.DEBUG) Log.e(CoreConfig.logTag, TAG+"deleteEntry: account invalid");
			}
		}
		
		// Called even when no id matched, which rewrites the controller with the unchanged list.
		_accountController.setContactAccounts(existingAccounts);
	}
	
	/**
	 * This feature is not managed
	 */
	@Override
	public void moveEntry(TSyncId a_Id, TSyncId a_destFolderId)	throws SyncException
	{
	}

	/**
	 * get an item
	 * 
	 * @param a_Id
	 * @param a_FolderId
	 * @param a_Truncated
	 * @return the item
	 * @throws SyncException
	 */
	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_FolderId, boolean a_Truncated) throws SyncException
	{
		if(LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"getEntry, id="+a_Id);
		TSyncItem item = null;
		ContactAccount account;
		if (a_Id == null)
		{
			Log.w(CoreConfig.logTag, "SYNC - bad id");
			item = null;
		}
		else
		{
			// The id must be numeric; an unknown id throws code 11, while a null id returns null.
			int iSyncId = Integer.valueOf(a_Id.getId());
			account = _items.get(iSyncId);
			if (account == null)
			{
				throw new SyncException(11);
			}
			else
			{
				BSyncAccountObjectEncoder encoder = new BSyncAccountObjectEncoder(account);
				item = new TSyncItem();
				item.EncodingType = BSyncAccountObjectEncoder.CONTENT_TYPE;
				
				item.ClientId = a_Id.getId();
				item.Data = encoder.encode();
			}
		}
		return item;
	}

	/**
	 * has more data
	 * 
	 * @return has more data
	 */
	@Override
	public boolean hasMoreData() 
	{
		return false;
	}
	
	
	/**
	 * informs the Db of the status of an entry
	 * 
	 * @param a_Id the SyncId of the entry
	 * @param a_NewId the new Server-id
	 * @param a_nStatus the status of the entry
	 */
	@Override
	public void itemStatus(TSyncId a_Id, String a_NewId, int a_nStatus)
	{
		if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG+"itemStatus, id="+a_Id.getId()+", server-id="+a_NewId+", state="+a_Id.getState()+", status="+a_nStatus);
	}
	
	/**
	 * get the filter associated
	 * 
	 * @return the filter
	 */
	@Override
	public String getFilterRecord() 
	{
		return null;
	}

	/**
	 * get the filter fields
	 * 
	 * @return the filter fields
	 * @see TProperty
	 */
	@Override
	public TProperty[] getFilterFields() 
	{
		return null;
	}

	/**
	 * resend the dev Inf
	 * 
	 * @return Must resend DevInfo
	 */
	@Override
	public boolean sendDevInf() 
	{
		return false;
	}
	
	@Override
	public String getParameters()
	{
		return null;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;
		if(_ids != null)
		{
			count = _ids.size();
			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"getCount (ids): count="+count);
		}
		else
		{
			List<TSyncId> ids = loadIds();
			count = ids.size();
			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"getCount (reload): count="+count);
		}
		return count;
	}
	
	@Override
	public TSyncItem compareAndUpdate(TSyncItem item,
			IDataConnector.ConflictRules rule) throws SyncException
	{
		return null;
	}
	
	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> softDeleted)
	{
		return  false;
	}

	@Override
	public void batchModeStart(List<String> batchedTask)
	{
		
	}

	@Override
	public IBatchModeCollector.BatchModeResult batchModeEnd()
	{
		return null;
	}

	@Override
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> cmdList,
			Map<TSyncItem, TSyncId> finalList)
	{
		
	}

	@Override
	public void batchModeOnSaveItems(List<TBatchCmd> cmdList,
			Map<TSyncItem, TSyncId> finalList)
	{
		
	}
	
	@Override
	public boolean checkNumberOfChangeRequired()
	{
		if(LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG+"checkNumberOfChangeRequired "+_bNewCheckNumberOfChangedRequired);
		return _bNewCheckNumberOfChangedRequired;
	}

}
