/*
 * Implements PIMList over the Android contacts provider. The constructor reads its configuration
 * from the parameter map and creates a ContactIdEnumeration, which does the id enumeration.
 * getItem loads single contacts as BContact objects, while deletes and acknowledgement updates are
 * queued in a BatchModeCollector for the com.android.contacts authority. Queued operations reach
 * the provider only when the collector commits in batchModeEnd, suspend or close. batchModeEnd and
 * resume put a collector back in place; suspend and close leave it null. After a commit,
 * batchModeUpdateItemsHashcode reads version and starred back for the affected rows to refresh
 * each TSyncId's hashcode. The category, label and template-search methods return null, false or
 * 0, or do nothing.
 */
package com.vallevel.transfer.client.contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.devices.android.AndroidDevice;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.BatchModeCollector;
import com.vallevel.tools.database.SelectInIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BContactList
implements PIMList
{
    private static final boolean verboseLogging = CoreConfig.DEBUG && false;
    
    /**
     * Supported fields
     */
    protected int[]                           supportedFields;
    /**
     * Lookup set derived from supportedFields; isSupportedField reads only this set, so the two
     * can differ.
     */
    protected SparseBooleanArray              supportedFieldSet;
    protected BatchModeCollector              batchCollector;
    protected Context                         context;
    protected boolean                         syncAccountSupported;
    protected int                             dbId;
    protected Map<String, String>             parameters;
    protected boolean dontReverseFormattedName;
    protected ListIAdditionalPIM                     additionalPim;
    /** name of contacts db */
    protected String dbName;
    protected boolean usePhotoFull;
    /**
     * Value of the manageEmptyPhoneType parameter, <code>true</code> by default
     **/
    protected boolean manageEmptyPhone = true;
    
    /**
     * Handed to the id enumeration on each ids() call and set to null by close.
     */
    protected ArrayList<Long> pendingIds;
    
    // keys : new contacts IDs <=> values : their UIDs
    @SuppressWarnings("deprecation")
	protected LongSparseArray<String> generatedUids;

    
    protected boolean personalSyncAdapter = false;
    protected boolean includeEmptyAccount = false;
    
    protected LongSparseArray<ContactAccount> accountsById;
    
    protected Uri contentUri;
    protected long lastContactId = -1;
    
    private ISyncIdEnumeration idEnumeration;
    /**
     * Holds the requestPurpose of the most recent ids() call.
     */
    protected int idsFilter;
    
    /** 
     * @param dbId
     * @param ctx
     * @param parameters
     * @param ListIAdditionalPIM
     * @throws IOException
     */
    public BContactList(int dbId, Context ctx, Map<String, String> parameters, ListIAdditionalPIM ListIAdditionalPIM) throws IOException
    {
        context = ctx;
        this.dbId = dbId;
        this.parameters = parameters;
        additionalPim = ListIAdditionalPIM;
        accountsById = new LongSparseArray<ContactAccount>();

        
        // parseBoolean gives false for a missing key or any text other than "true" in any case, so
        // the account option is off unless set.
        includeEmptyAccount = Boolean.parseBoolean(this.parameters.get("includeEmptyAccount"));
        String manageEmptyPhone = this.parameters.get("manageEmptyPhoneType");
        // The default of true is overridden only when the key is present and non-empty; a value
        // such as "yes" parses to false.
        if(!TextUtils.isEmpty(manageEmptyPhone)){
        	this.manageEmptyPhone = Boolean.parseBoolean(manageEmptyPhone);
        }
        usePhotoFull = true;
        // The same local is reused to read usePhotoFull, which likewise stays true unless a
        // non-empty value is given.
        manageEmptyPhone = this.parameters.get("usePhotoFull");
        if(!TextUtils.isEmpty(manageEmptyPhone)){
        	usePhotoFull = Boolean.parseBoolean(manageEmptyPhone);
        }
        String param = parameters.get("DbName");
        // Without a DbName parameter the path comes from the factory for this list's dbId.
        if(TextUtils.isEmpty(param)){
            dbName = BConnectorFactory.getDbPath(this.dbId);
        }else{
            dbName=(String)param;
        }

        // This must run in the constructor so that isSupportedField has a set before any lookup.
        initSupportedFields();
        batchCollector = new BatchModeCollector(context, "com.android.contacts");
        // The enumeration keeps a reference back to this list and is reused by every ids() and
        // count() call.
        idEnumeration = new ContactIdEnumeration(context,this);
    }
    
    @Override
    public boolean usePersonalSyncAdapter() {
        return personalSyncAdapter;
    }
    
    @Override
    public boolean supportSyncAccount() {
        return syncAccountSupported;
    }

    @Override
    public int getDbId() {
        return dbId;
    }

    @Override
    public Object getParameters() {
        return context;
    }

    @Override
    public boolean getDontReverseFormattedName() {
        return dontReverseFormattedName;
    }

    @Override
    public void setDontReverseFormattedName(boolean dontReverseFormattedName) {
        this.dontReverseFormattedName = dontReverseFormattedName;
    }

    @Override
    public void setGroupId(String groupId)
    {
        // Not Valid
    }

    @Override
    public void addCategory(String category)
    {
        // Not Valid
    }

    @Override
    public void close()
    {
        // The enumeration's cursor is closed before the pending operations are committed.
        // Afterwards the collector is null, and resume is the only shown method that rebuilds it
        // from null.
        idEnumeration.close2();
        accountsById.clear();
        pendingIds = null;
        if (batchCollector != null) {
            batchCollector.commit();
            batchCollector = null;
        }
        
    }
    
    @Override
    public void suspend(DataOutputStream dos) {
        // After suspend the collector is null until resume builds a new one.
        batchCollector.commit();
        batchCollector = null;
    }
    
    @Override
    public void resume(DataInputStream dis) throws SyncException {
        // The stream is not read. A collector is only recreated when suspend or close left none,
        // so operations committed before suspension are not replayed.
        if (batchCollector == null) {
            batchCollector = new BatchModeCollector(context, "com.android.contacts");
        }
    }

    @Override
    public void deleteCategory(String category, boolean deleteContacts)
    {
    }

    @Override
    public String getArrayElementLabel(int field, int arrayElement)
    {
        return null;
    }

    @Override
    public String getAttributeLabel(int attributeId)
    {
        return null;
    }

    @Override
    public String[] getCategories()
    {
        return null;
    }

    @Override
    public int getFieldDataType(int field)
    {
        // Type codes come from a fixed table. For example, 101 and 118 give 2, 110 gives 0, and a
        // field not listed, such as 105, gives 4.
        switch(field)
        {
            case 100:
            case 103:
            case 106:
            case 109:
            case 114:
            case 125:
            case 126:
            case 1100:
                return 5;
            case 101:
            case 118:
                return 2;
            case 110:
                return 0;
            case 1315:
                return 1;
            default:
                return 4;              
                
        }
    }

    @Override
    public String getFieldLabel(int field)
    {
        return null;
    }

    @Override
    public String getName()
    {
        return dbName;
    }

    @Override
    public int[] getSupportedArrayElements(int stringArrayField)
    {
        return null;
    }

    @Override
    public int[] getSupportedAttributes(int stringField)
    {
        // A new array is built on every call. The nine listed fields have attribute lists; any
        // other field returns null.
        switch (stringField)
        {
            case 100:
                return new int[]{32, 8, 512};
            case 103:
                return new int[]{8, 512, 32, 16, 131072};
            case 107:
                return new int[]{1, 2, 4, 8, 16, 131072};
            case 110:
                return new int[]{1, 2};
            case 114:
                return new int[]{8, 12, 512, 516, 528, 576, 4608, 32, 36, 131072, 1, 2, 16, 64, 1024, 2048, 4096, 8192,
                        16384, 32768, 65536};
            case 117:
                return new int[]{8, 512, 32, 1};
            case 125:
                return new int[]{1, 2, 4, 8, 16, 64, 65536, 512, 1024, 2048, 4096, 8192, 16384, 32768, 131072};
            case 126:
                return new int[]{32, 131072};
            case 1100:
                return new int[]{1048584, 8388616, 67108872, 1073741832, 536870920, 268435464, 2097160, 4194312,
                        -2147483640, 1049088, 8389120, 67109376, 1073742336, 536871424, 268435968, 2097664, 4194816,
                        -2147483136, 1048608, 8388640, 67108896, 1073741856, 536870944, 268435488, 2097184, 4194336,
                        -2147483616, 131072};
            default:
                return null;
        }
    }

    @Override
    public int[] getSupportedFields()
    {
        // The array is the one assigned from BContact.SUPPORTED_FIELDS, not a copy, so a caller
        // changing it changes the shared array.
        return supportedFields;
    }
    
    /**
     * Init the supported fields
     * 
     * 
     */
    private void initSupportedFields()
    {
        supportedFields = BContact.SUPPORTED_FIELDS;
        supportedFieldSet = new SparseBooleanArray(supportedFields.length);
        
        for (int i : supportedFields) {
            supportedFieldSet.put(i, true);
        }
        
        // At construction no shown code has set syncAccountSupported yet, so it is false here and
        // field 1410 is left out of the lookup set. This happens even when supportedFields lists
        // it.
        if (!syncAccountSupported) {
            supportedFieldSet.delete(1410);
        }
    }

    @Override
    public boolean isCategory(String category)
    {
        return false;
    }

    @Override
    public boolean isSupportedArrayElement(int stringArrayField,
            int arrayElement)
    {
        return false;
    }

    @Override
    public boolean isSupportedAttribute(int stringField, int attribute)
    {
        return false;
    }

    @Override
    public boolean isSupportedField(int field)
    {
        // SparseBooleanArray.get returns false for absent keys, so unknown fields are unsupported.
        return supportedFieldSet.get(field);
    }

    @Override
    public Enumeration<PIMItem> items() {
        return null;
    }
    
    @Override
    public Enumeration<TSyncId> ids(int requestPurpose, IFields fields, IPIMFilterRecord filter) throws PIMException {
        // The filter is remembered before populate so it is set even if the query throws.
        idsFilter = requestPurpose;
        // Populate only queries when the enumeration has no open cursor. A second ids() call while
        // ids remain continues the same cursor, and the same enumeration object is returned each
        // time.
        idEnumeration.populate(requestPurpose, fields, additionalPim, pendingIds);
        return idEnumeration;
    }

    @Override
    public Enumeration<PIMItem> items(PIMItem template) {
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(String matchingValue) {
        return null;
    }

    @Override
    public Enumeration<PIMItem> itemsByCategory(String category)
    {
        return null;
    }

    @Override
    public int maxCategories()
    {
        return 0;
    }

    @Override
    public int maxValues(int field)
    {
        return 0;
    }

    
    

    @Override
    public void renameCategory(String currentCategory, String newCategory)
    {

    }

    @Override
    public int stringArraySize(int field)
    {
        // Defaults to 1, kept by the group of six fields. Field 100 gives 7, field 106 gives 5,
        // and any other field, such as 1400, gives 0.
        int ret = 1;
        
        switch (field)
        {
            case 100:
            {
                ret = 7;
                break;
            }
            case 103:
            case 109:
            case 114:
            case 125:
            case 126:
            case 1100:
            {
                break;
            }
            case 106:
            {
                ret = 5;
                break;
            }
            default:
            {
                ret = 0;
                break;
            }
        }
        
        return ret;
    }

	public final Contact createContact()
	{
		Contact contact = null;
		try {
			// The id -1 is the same value getItem uses when it is given no id.
			contact = newContact(-1);
		} catch (PIMException e) {
			Log.e(CoreConfig.logTag, "BContactList -  createContact", e);
		}
		return contact;
	}
	
    private Contact newContact(long id) throws PIMException
    {
        Contact result = new BContact(context, id, this);
        return result;
    }

    @Override
    public void delete(String id)
    {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "BContactList - delete: add to batch list");
        }
        // A non-numeric id throws NumberFormatException here. Otherwise the delete is only queued
        // and runs when the collector commits.
        Uri uri = withSyncAdapterFlag(ContentUris.withAppendedId(contentUri, Long.parseLong(id)));
        ContentProviderOperation ops = ContentProviderOperation.newDelete(uri).build();
        batchCollector.addDelete(ops);
    }

    /**
     * Update the contact and mark it as acknowledged
     * 
     * @param id the contact's identifier
     */
    public final void acknowledgeContact(String id)
    {
    	// we should only flag contacts if we're using the personal sync adapter.
    	if(personalSyncAdapter) {
    		if (CoreConfig.DEBUG) {
    			Log.d(CoreConfig.logTag, "BContactList - onContactAcknowledged: update contact " + id);
    		}
    		// The URI is built from contentUri and carries the sync-adapter flag, since this path
    		// runs only with the personal sync adapter.
    		Uri uri = withSyncAdapterFlag(ContentUris.withAppendedId(contentUri, Long.parseLong(id)));
    		ContentValues values = new ContentValues(2);
    		// The update sets sync1 to 1 and clears dirty on the contact row; like deletes, it
    		// waits in the batch until commit.
    		values.put("sync1", 1);
    		values.put("dirty", 0);
    		ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
    				.withValues(values).build();
    		batchCollector.addUpdate(op);
    	}
    }

    /**
     * Delete the contact only if we're using the personal sync adapter
     * 
     * @param id the contact's identifier
     */
    public final void deleteIfSyncAdapter(String id)
    {
        // Without the personal sync adapter the request is ignored and nothing is queued.
        if (personalSyncAdapter) {
            delete(id);
        }
    }

    @Override
    public int count() throws PIMException {
    	// This may trigger the id query if none has run yet; see ContactIdEnumeration.count for
    	// the -1 case.
    	int count = idEnumeration.count();
    	
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "BContactList - count() # of contacts: " + count);
        }
        
        return count;
    }
    
    @Override
    public PIMItem getItem(TSyncId codedItemId, boolean small, IFields inSupportedField)
    {
        PIMItem contact = null;
        
        try {
        	// A null codedItemId leaves id at -1, so a contact object is built without reading a
        	// stored row id.
        	long id = -1;
        	if (codedItemId != null){
        	    id = Long.parseLong(codedItemId.getId());
        	}
        	
        	if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "BContactList - SYNC - getContact - Id = " + id);
            }

            contact = (BContact) newContact(id);
            
            // A small load reads only the requested fields; otherwise loadAll(true) reads the
            // whole contact.
            if(small){

	            ((BContact)contact).loadFields(inSupportedField);
            }
            else
            {
            	((BContact) contact).loadAll(true);
            }
            
        } catch (PIMException e) {
            Log.e(CoreConfig.logTag, "BContactList - getItem ", e);
            // On PIMException the caller receives null; a NumberFormatException from parsing the
            // id is not caught here.
            contact = null;
        }
        
        return contact;
    }
    
    private Uri withSyncAdapterFlag(Uri uri) {
        // Only with the personal sync adapter is caller_is_syncadapter=true appended, so the
        // provider treats the write as a sync adapter's. Other callers get the URI unchanged.
        if (personalSyncAdapter) {
            uri = uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        }
        return uri;
    }
    
    @Override
	public boolean supportDetectionModifications() {
		return false;
	}

	@Override
	public boolean isGroupingField(int fieldId) {
		// Field 1400 is the only grouping field.
		switch(fieldId) {
		case 1400:
			return true;
		}
		return false;
	}

	private static boolean isAndroidDeviceFeature(int feature) {
		DeviceFactory.getDevice();
		return (AndroidDevice.isFeatureSupported(feature));
	}
    
    @Override
    public int groupingArrayPos(int groupingField, int fieldId, IFields request) {
    	// The position is the array size of the grouping field. For example, with the feature
    	// supported, groupingField 100 and fieldId 1400 give 7, and groupingField 1400 gives 0.
    	// Any other fieldId, or an unsupported feature, gives -1.
    	if(isAndroidDeviceFeature(groupingField)) {
    		int arrayPos = stringArraySize(groupingField);
    		switch(fieldId) {
    		case 1400:
    			return arrayPos;
			default:
				break;
    		}
    	}
    	return -1;
    }
    
    @Override
    public int getGroupingField(int fieldId, IFields request) {
    	// Returns 1400 only when the device supports fieldId as a feature and the request includes
    	// field 1400 at index 0; otherwise -1.
    	if(isAndroidDeviceFeature(fieldId)) {
    		if(request.isSupported(1400, 0)) {
    			return 1400;
    		}
    	}
    	return -1;
	}
    
    @Override
    public IBatchModeCollector getBatchModeCollector() {
    	// Returns null after suspend or close until resume runs.
    	return batchCollector;
    }
    
    /**
     * Parameter groupIds is currently not used.
     * 
     */
	@Override
	public void batchModeStart(List<String> groupIds) {
		if (VersionTools.getSdkVersion() < 5) {
		}
	}
	
	/**
     * Commits the collected operations and prepares a new batch collector.
     */
    @Override
    public IBatchModeCollector.BatchModeResult batchModeEnd() {
    	// The collector is replaced right after commit so that operations queued later have a
    	// batch to join.
    	IBatchModeCollector.BatchModeResult toReturn = batchCollector.commit();
		// Create a new batchCollector for a potential future commit
		batchCollector = new BatchModeCollector(context, "com.android.contacts");
		
		// The additional PIM list's batchModeEnd runs only when the commit created no new
		// contacts, that is, when the result or its virtual id map is null or empty.
		boolean newContactsCreated = toReturn != null && toReturn.mapVirtualIds != null && toReturn.mapVirtualIds.size() > 0;
		if(additionalPim != null && !newContactsCreated)
			additionalPim.batchModeEnd();
		return toReturn;

	}
	
	/**
	 * Reads the hashcode of the committed contacts from the content provider.
	 * @param cmds
	 * @param newItemsWithVirtualIdSav map &lt;TSyncItem, new TsyncId&gt; with items created during the commit, associated to their new id.
	 * 
	 */
	@Override
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> cmds, Map<TSyncItem, TSyncId> newItemsWithVirtualIdSav) {
		if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "BContactList - SYNC - batchModeUpdateItemsHashcode");
		
		// Column order matters: index 0 is read as the id, and indexes 1 and 2 are mixed into the
		// hash.
		final String[] PROJECTION = new String[] {
				"_id", "version", "starred"
		};
		
		// Extract all ids of modified/created items whose hashcode must be updated
		int cmdsSize = cmds == null ? 0 : cmds.size();
		int savedSize = newItemsWithVirtualIdSav == null ? 0 : newItemsWithVirtualIdSav.size();
		// Keys are provider row ids as strings. An entry from the saved map overwrites a command
		// with the same key, because it is put second.
		Map<String, TSyncId> ids = new HashMap<String, TSyncId>(savedSize + cmdsSize);
		if(cmds != null) {
			for(TBatchCmd cmd : cmds) {
				ids.put(cmd.SyncId._id, cmd.SyncId);
			}
		}
		if(newItemsWithVirtualIdSav != null) {
			for(Map.Entry<TSyncItem, TSyncId> entry : newItemsWithVirtualIdSav.entrySet()) {
				// Each created item's ClientId is matched against the _id column, and its new
				// TSyncId receives the hash.
				ids.put(entry.getKey().ClientId, entry.getValue());
			}
		}
		
		if(ids.size() > 0) {
			// Search in contentprovider hashcode of previous result
			SelectInIterator it = new SelectInIterator(context,
					contentUri,
					PROJECTION,
					"_id IN ",
					null, ids.keySet().iterator(), ids.size());
			Cursor cursor;
			while(it.hasNext()) {
				cursor = it.next();
				if(cursor != null) {
					String id = cursor.getString(0);
					// Each row's hashcode is version and starred combined by mixHashBits, so a
					// change to either column changes the stored hash.
					int hashcode = BUtils.mixHashBits(cursor.getInt(1), cursor.getInt(2));
					TSyncId syncId = ids.get(id);
					if(syncId != null) {
						syncId.setHashcode(hashcode);
					} else
						Log.e(CoreConfig.logTag, "BContactList - SYNC - batchModeUpdateNewItemsHashcode: TSyncId not found.");
				}
			}
			// Closing only happens after the loop completes; an exception while reading rows skips
			// it.
			it.close();
		}
	}

	/**
	 * @param contactId new contact's ID
	 * @param uid new contact's UID
	 */
	@Override
	public void onNewGeneratedUID(long contactId, String uid) {
		if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "BContactList - SYNC - onNewGeneratedUID - "+contactId+" <--> "+uid);
		if (generatedUids == null) {
			generatedUids = new LongSparseArray<String>();
		}
		// A second UID for the same contact id replaces the first.
		generatedUids.put(contactId, uid);
	}
	
    /**
     * never null
     * @return a map of newly-generated UIDs, keyed by contact id
     */
    public final LongSparseArray<String> getGeneratedUids() {
    	if (generatedUids == null) {
			// The field itself is returned, so later onNewGeneratedUID calls show up in a map
			// obtained earlier.
			generatedUids = new LongSparseArray<String>();
    	}
    	return generatedUids;
    }
	
	
}
