/*
 * Exposes the device's Android raw contacts as a PIM list for the sync engine. It enumerates raw
 * contact ids, builds BContact items by id, and queues deletes and acknowledgement updates in a
 * BatchModeCollector that is committed by batchModeEnd, suspend or close. The AccountController
 * mode read at construction decides the behaviour. Raw-contacts mode attaches an account id to
 * each sync id, and getItem resolves that id to a server id. Native mode flags URIs as
 * sync-adapter calls, tracks unacknowledged ids across suspend and resume, and purges rows flagged
 * deleted on close. The expected call order is ids, then getItem, delete or acknowledgeContact,
 * then batchModeEnd, and finally close.
 */
package com.vallevel.transfer.server.contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.service.sync.AccountController.AccountControllerMode;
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
import com.vallevel.tools.account.AccountTools;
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

public class BContactList implements PIMList {
    protected long pendingId = -1;
    /**
     * Holds the value last passed to ids(). Request type 1 is what makes ids() create pendingIds
     * and what makes close() purge deleted rows in native mode.
     */
    protected int                           requestType;
    // ids of contacts not yet acknowledged, kept across suspend/resume
    protected ArrayList<Long>            pendingIds;
    protected Context 						context;
    /**
     * Replaced by a fresh collector after each batchModeEnd commit. It is set to null by close and
     * by suspend, so no collector is left to queue operations after either call.
     */
    protected BatchModeCollector            batchCollector;
    protected boolean                       dontReverseFormattedName;
    /**
     * Base URI from the account controller. Per-contact URIs are built by appending the numeric id
     * and then passing through asSyncAdapterUri.
     */
    protected Uri                           rawContactUri;
    protected int                           dbId;
    protected String                        dbName;
    /**
     * True only in MODE_NATIVE. It gates the sync-adapter query flag, acknowledgeContact and
     * deleteIfPersonal.
     */
    protected boolean                       personalSyncAdapter     = false;
    protected boolean                       manageEmptyPhoneType    = true;
    protected boolean usePhotoFull;
    /**
     * Lookup table behind isSupportedField. It can disagree with supportedFields, because
     * initSupportedFields removes field 1410 only from this set.
     */
    protected SparseBooleanArray supportedFieldSet;
    protected int[] supportedFields;
    protected boolean syncAccountSupported = false;
    protected boolean includeEmptyAccount = false;
    /**
     * Created lazily. It maps a virtual local id to the server id reported through
     * onNewGeneratedUID.
     */
    protected LongSparseArray<String> generatedUids;
    /**
     * Snapshot taken once in the constructor. Contacts added later are not seen by
     * containsDisplayName.
     */
    private List<String> displayNames = null;
    /**
     * Filled by getVersionAndId, keyed by account local id. getItem reads it to resolve a
     * contact's account, and close clears it.
     */
    protected LongSparseArray<ContactAccount> accountsById;
    protected AccountController 			  accountController;
    protected ListIAdditionalPIM 			  additionalPIM;
    protected Map<String, String> 			  params;
    /*
    * Enumeration of the local ids.
    */
    private ISyncIdEnumeration  idEnumeration;
    private static final boolean verboseLogging = CoreConfig.DEBUG & false;

    /**
     * Create Object List with supported fields
     */
    public BContactList(AccountController accountController, int dbId, Context context, Map<String, String> params, ListIAdditionalPIM additionalPIM) throws IOException {
        this.context = context;
        this.dbId = dbId;
        this.accountController = accountController;
        this.params = params;
        this.additionalPIM = additionalPIM;
        this.accountsById = new LongSparseArray<ContactAccount>();
        
        // Boolean.parseBoolean gives false for a missing key or any text other than "true" in any
        // case, so the empty account is excluded by default.
        includeEmptyAccount = Boolean.parseBoolean(this.params.get("includeEmptyAccount"));
        
        this.displayNames = fetchDisplayNames(context);
        
        // The default of true is overridden only by a non-empty value. Any non-empty value other
        // than "true" therefore switches the option off.
        String value = this.params.get("manageEmptyPhoneType");
        if (!TextUtils.isEmpty(value)) {
            this.manageEmptyPhoneType = Boolean.parseBoolean(value);
        }
        this.usePhotoFull = true;
        value = this.params.get("usePhotoFull");
        if (!TextUtils.isEmpty(value)) {
            this.usePhotoFull = Boolean.parseBoolean(value);
        }
        
        syncAccountSupported = this.accountController.getMode() == AccountControllerMode.MODE_RAWCONTACTS;
        personalSyncAdapter = this.accountController.getMode() == AccountControllerMode.MODE_NATIVE;
        
        // This local variable shadows the field. An explicit "DbName" parameter wins; otherwise
        // the factory name for dbId is used.
        String dbName = params.get("DbName");
        if (!TextUtils.isEmpty(dbName)) {
            this.dbName = dbName;
        } else {
            this.dbName = BConnectorFactory.getDbName(this.dbId);
        }
        
        initSupportedFields();
        
        
        // Every delete and update queued by this list goes through this collector against the
        // contacts authority until a commit.
        this.batchCollector = new BatchModeCollector(this.context, ContactsContract.AUTHORITY);
        try {
            this.rawContactUri = this.accountController.getRawContactUri();
        } catch (PIMException pe) {
            Log.e(CoreConfig.LOG_TAG, "BContactList - BContactList: error while retrieving raw contact URI", pe);
            throw new IOException("Bad raw contact URI");
        }
        // The enumeration is created once and reused by every later ids(), count() and close()
        // call.
        this.idEnumeration = new DefaultRawIdEnumeration(this.context, this);
    }

    /**
     * Method to get the AccountController
     * @return AccountController the current AccountController
     */
    public final AccountController    getAccountController(){
        return accountController;
    }
    /**
     * Method to know if the current instance use the personal Sync Adapter.
     * @return True if the account controller is in native mode.
     * Otherwise, false.
     */
    @Override
    public boolean                       usePersonalSyncAdapter() {
        return personalSyncAdapter;
    }
    
    /**
     * Method to know if the current instance supports sync account.
     * @return True if the account controller is in raw contacts mode.
     * Otherwise, false.
     */
    @Override
    public boolean                       supportSyncAccount() {
        return syncAccountSupported;
    }
    
    /**
     * Get Database Id.
     * 
     * @return the database id
     */
    @Override
    public int getDbId() {
        return dbId;
    }
    


    /**
     * @return the context
     */
    @Override
    public Object getParameters() {
        // Returns the Android Context, not the params map passed to the constructor.
        return context;
    }
    @Override
    public boolean                       getDontReverseFormattedName() {
        return dontReverseFormattedName;
    }


	@Override
    public void                          setDontReverseFormattedName(boolean b) {
        dontReverseFormattedName = b;
    }


	@Override
    public void                          setGroupId(String id) {
    }


	@Override
    public void                          addCategory(String category) {
    }


	@Override
    public void                          close() {
        // The enumeration is closed first, then account lookups are dropped, so getItem can no
        // longer resolve accounts after close.
        idEnumeration.close2();
        
        accountsById.clear();
        // In native mode the provider only flags rows as DELETED when deleting without the
        // sync-adapter flag. This purge physically removes them, using the flagged URI, once a
        // request of type 1 has finished.
        if (requestType == 1 && 
            accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - close: mode SyncAdapter, delete all contacts marked as DELETED.");
            // really delete the contacts flagged as deleted
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, "BContactList - removeAllFlagDeleted: really delete contacts");

            int deleted = this.context.getContentResolver().delete(asSyncAdapterUri(this.rawContactUri),
                    RawContacts.DELETED + ">0", null);

            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, "BContactList - removeAllFlagDeleted: deleted = " + deleted);
        }
        // Dropping the pending ids means a later suspend would write a count of 0.
        pendingIds = null;
        // send rest of batch
        if (batchCollector != null) {
            batchCollector.commit();
            batchCollector = null;
        }
    }
    

	/**
	 * The stream format is an int count followed by one long per id. For example, pending ids [12,
	 * 40] are written as 2, 12, 40. Ids are written only in native mode with a non-null stream,
	 * which matches resume reading only in native mode. Write errors are logged, not rethrown, and
	 * the batch is committed regardless.
	 */
	@Override
    public void                          suspend(DataOutputStream dos) {
        // write the items still in PENDING state
        if (dos != null && accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            int size = pendingIds == null ? 0 : pendingIds.size();
            if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - suspend: saving items count = " + size);
            try {
                dos.writeInt(size);
                if (pendingIds != null && pendingIds.size() > 0) {
                    for (Long l : pendingIds) {
                        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - suspend: writing id " + l);
                        dos.writeLong(l);
                    }
                    if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - suspend, contact count = " + pendingIds.size());
                }
            } catch (IOException ioe) {
                Log.e(CoreConfig.LOG_TAG, "BContactList -  suspend", ioe);
            }
        }
        // ensure all pending operations are commited
        batchCollector.commit();
        batchCollector = null;
    }
    

	/**
	 * Reads the format written by suspend. When the count is 0 the loop is skipped and pendingIds
	 * keeps whatever value it had. A read error is turned into SyncException code 26 so the engine
	 * sees the resume as failed.
	 */
	@Override
    public void                          resume(DataInputStream dis) throws SyncException {
        // re-initialize the pendingIds
        if (accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - resume: loading items...");
            try {
                int count = dis.readInt();
                if (count > 0) {
                    pendingIds = new ArrayList<Long>(count);
                    if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - resume, contact count = " + count);
                }
                for (int i = 0; i < count; i++) {
                    Long el = dis.readLong();
                    if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - resume: reading id " + el);
                    pendingIds.add(el);
                }
            } catch (IOException e) {
                Log.e(CoreConfig.LOG_TAG, "BContactList - resume: can't read items.", e);
                throw new SyncException(26);
            }
        }
    }

    @Override
    public void                          deleteCategory(String category, boolean deleteItems) {
     
    }


	@Override
    public String                        getArrayElementLabel(int field, int array_element) {
       
        return null;
    }


	@Override
    public String                        getAttributeLabel(int field) {
        
        return null;
    }


	@Override
    public String[]                      getCategories() {
        return null;
    }


	/**
	 * Maps a field id to a data type code. The listed ids return the codes shown, and every other
	 * field falls back to 4.
	 */
	@Override
    public int                           getFieldDataType(int field) {
        int value;
        switch (field) {
            case 100:
            case 106:
            case 114:
            case 103:
            case 125:
            case 109:
            case 1100:
                value = 5;
                break;
            case 126:
                value = 5;
                break;
            case 101:
            case 118:
                value = 2;
                break;
            case 110:
                value = 0;
                break;
            case 1315:
                value = 1;
                break;
            default:
                value = 4;
        }
        return value;
    }


	@Override
    public String                        getFieldLabel(int field) {
         return null;
    }


	@Override
    public String getName() {
        return dbName;
    }

	@Override
    public int[]                         getSupportedArrayElements(int field) {
        return null;
    }
	/**
	 * A new array is built on every call, so a caller changing it cannot affect later calls.
	 * Fields not listed return null.
	 */
	@Override
    public int[]                         getSupportedAttributes(int field) {
        int[] attributes;
        switch (field) {
            case 100:
                attributes = new int[] {32, 8, 512};
                break;
            case 103:
                attributes = new int[] {8, 512, 32, 16, 131072};
                break;
            case 107:
                attributes = new int[] {1, 2, 4, 8, 16, 131072};
                break;
            case 110:
                attributes = new int[] {1, 2};
                break;
            case 114:
                attributes =
                        new int[] {8, 12, 512, 516, 528, 576, 4608, 32, 36, 131072, 1, 2, 16, 64,
                                1024, 2048, 4096, 8192, 16384, 32768, 65536};
                break;
            case 117:
                attributes = new int[] {8, 512, 32, 1};
                break;
            case 125:
                attributes =
                        new int[] {1, 2, 4, 8, 16, 64, 65536, 512, 1024, 2048, 4096, 8192, 16384,
                                32768, 131072};
                break;
            case 126:
                attributes = new int[] {32, 131072};
                break;
            case 1100:
                attributes =
                        new int[] {1048584, 8388616, 67108872, 1073741832, 536870920, 268435464,
                                2097160, 4194312, -2147483640, 1049088, 8389120, 67109376,
                                1073742336, 536871424, 268435968, 2097664, 4194816, -2147483136,
                                1048608, 8388640, 67108896, 1073741856, 536870944, 268435488,
                                2097184, 4194336, -2147483616, 1310720, 8650752, 67371008,
                                1074003968, 537133056, 268697600, 2359296, 4456448, -2147221504,
                                131072};
                break;
            default:
                attributes = null;
        }

        return attributes;
    }
    
    /**
     * supportedFields points at BContact.SUPPORTED_FIELDS itself, so getSupportedFields still
     * lists 1410 even when isSupportedField(1410) returns false.
     */
    private void initSupportedFields() {
        supportedFields = BContact.SUPPORTED_FIELDS;
        this.supportedFieldSet = new SparseBooleanArray(supportedFields.length);
        for(int field : supportedFields) {
            supportedFieldSet.put(field, true);
        }
        if (!syncAccountSupported) {
            supportedFieldSet.delete(1410);
        }
    }

	@Override
    public int[] getSupportedFields() {
        return supportedFields;
    }


	@Override
    public boolean                       isCategory(String c) {
        return false;
    }


	@Override
    public boolean                       isSupportedArrayElement(int f, int a) {
        return false;
    }


	@Override
    public boolean                       isSupportedAttribute(int f, int a) {
        return false;
    }


	@Override
    public boolean isSupportedField(int f) {
        // SparseBooleanArray.get returns false for keys never put or already deleted.
        return supportedFieldSet.get(f);
    }


	@Override
    public Enumeration<PIMItem>                      items() {
        return null;
    }

	/**
	 * Records the request type and clears the controller's cached account server ids. In native
	 * mode with request type 1 it creates pendingIds if it does not exist yet. It then repopulates
	 * the shared enumeration, passing the current pendingIds, and returns that same object rather
	 * than a new one.
	 */
	@Override
    public Enumeration<TSyncId> ids(int requestType, IFields fields, IPIMFilterRecord filter) throws PIMException {
        this.requestType = requestType;
        // prepare data for retrieving eventual account info for each contact
        accountController.resetAccountServerIds();
        
        // in native mode, keep the ids of the contacts which are not yet acknowledged
        if (pendingIds == null &&
            this.requestType == 1 &&
            accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            pendingIds = new ArrayList<Long>();
        }
        // populate the cursor
        idEnumeration.populate(requestType, fields, this.additionalPIM, this.pendingIds);
        
        return idEnumeration;
    }


	@Override
    public Enumeration<PIMItem>                      items(PIMItem matchingItem) {
        return null;
    }


	@Override
    public Enumeration<PIMItem>                      items(String matchingString) {
        return null;
    }


	@Override
    public Enumeration<PIMItem>                      itemsByCategory(String category) {
        return null;
    }


	@Override
    public int                           maxCategories() {
        return 0;
    }


	@Override
    public int                           maxValues(int field) {
        return 0;
    }


	@Override
    public void                          renameCategory(String currentCategory,
            String newCategory) {
    }


	/**
	 * Gives the element count of a string-array field; any field not listed has size 0.
	 * groupingArrayPos reuses this count as the position it returns.
	 */
	@Override
    public int                           stringArraySize(int field) {
        int arraySize;
        switch (field) {
            case 100:
                arraySize = 7;
                break;
            case 103:
            case 109:
            case 114:
            case 125:
            case 126:
            case 1100:
                arraySize = 1;
                break;
            case 106:
                arraySize = 5;
                break;
            default:
                arraySize = 0;
        }
        return arraySize;
    }

 
    /**
     * Creates a new, empty contact.
     * 
     * @return a new contact, or null on error
     */
    public final Contact createContact() {
        Contact contactItem = null;
        try {
            contactItem = newContact(-1);
        } catch (PIMException pime) {
            Log.e(CoreConfig.LOG_TAG, "BContactList -  createContact", pime);
        }
        return contactItem;
    }

    private Contact newContact(long id) throws PIMException {
        return new BContact(this.context, id, this);
    }

    /*
     * ==========================================================================================
     * HANDLE DELETED CONTACT FOR BATCH MODE
     * ==========================================================================================
     */
    /**
     * Delete an item from the contact list by adding a delete operation to the batch.
     * 
     * @param id the id of the contact to delete
     */
    @Override
    public void                delete(String id) {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.LOG_TAG, "BContactList - delete: add to batch list");
        }
        Uri contactUri = ContentUris.withAppendedId(this.rawContactUri, Long.parseLong(id));
        contactUri = asSyncAdapterUri(contactUri);
        
        batchCollector.addDelete(ContentProviderOperation.newDelete(contactUri).build());
    }
    
    /**
     * Marks the contact as synced and no longer dirty.
     * 
     * @param id the local id of the contact
     */
    public final void acknowledgeContact(String id) {
        // only done when the personal Sync Adapter is used
        if (this.personalSyncAdapter) {
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, "BContactList - onContactAcknowledged: update contact " + id);
            Uri contactUri = ContentUris.withAppendedId(this.rawContactUri, Long.parseLong(id));
            contactUri = asSyncAdapterUri(contactUri);

            ContentValues values = new ContentValues(2);
            
            values.put("sync1", Integer.valueOf(1));
            values.put(RawContacts.DIRTY, Integer.valueOf(0));
            
            batchCollector.addUpdate(ContentProviderOperation.newUpdate(contactUri).withValues(values).build());
            
            // the contact is no longer pending
            if (pendingIds != null && accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
                // Long.valueOf makes this call remove(Object). A primitive argument would select
                // remove(int) and delete by index instead.
                pendingIds.remove(Long.valueOf(id));
            }
        }
    }
    
    /**
     * Deletes the contact when the personal Sync Adapter is used.
     * 
     * @param id the local id of the contact
     */
    public final void deleteIfPersonal(String id) {
        if (this.personalSyncAdapter) {
            this.delete(id);
        }
    }
    
    /*
     * ==========================================================================================
     * END OF HANDLE DELETED CONTACT FOR BATCH MODE
     * ==========================================================================================
     */
    /**
     * Count the amount of contacts inside the list
     * 
     * @return The amount of contacts in the list
     * @throws PIMException
     */
    @Override
    public int count() throws PIMException {
        // Delegates to the enumeration, so the result reflects the last populate done by ids().
        int out = idEnumeration.count();
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.LOG_TAG, "BContactList - count() # of contacts: " + out);
        }
        return out;
    }

    /**
     * Return the Contact corresponding to this Id, if it exists
     * 
     * @param syncId id of the Contact
     * @param specificFields true to load only the requested fields
     * @param fields IFields included in the Contact
     * @return The Contact corresponding to this Id, or null on error
     */
    @Override
    public PIMItem getItem(TSyncId syncId, boolean specificFields, IFields fields) {
        PIMItem mustReturnContact = null;
        BContact contact = null;
        try {
            long id = -1;
            if (syncId != null) {
                id = Long.parseLong(syncId.getId());
            }
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - getContact - Id = " + id);
            contact = (BContact) newContact(id);
            // Account checks run only in raw-contacts mode, where getVersionAndId has filled
            // accountsById during enumeration.
            if (supportSyncAccount() && syncId != null) {
                long accountId = syncId.getAccountId();
                if(accountsById == null) {
                    Log.w(CoreConfig.LOG_TAG, "BContactList - SYNC - getContact - Map of ContactAccount is null for id = " + id);
                    throw new PIMException("No sync account", 12);
                }
                ContactAccount contactAccount = accountsById.get(accountId);
                if (contactAccount != null) {
                    String accountServerId = accountController.getAccountServerId(contactAccount.getName(), contactAccount.getType());
                    if (CoreConfig.DEBUG)
                        Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - getContact - Account Server Id = " + accountId);
                    if(TextUtils.isEmpty(accountServerId)) {
                        throw new PIMException("Contact has unknown sync account server ID", 12);
                    }
                    contact.setAccountServerId(accountServerId);
                } else if (specificFields) {
                    Log.w(CoreConfig.LOG_TAG, "BContactList - SYNC - getContact - ContactAccount is null for id = " + id);
                    throw new PIMException("Sync account not found", 12);
                }
            }
            // specificFields loads only the requested fields; otherwise the whole contact is
            // loaded through load(true).
            if (specificFields) {
                contact.loadFields(fields);
            } else {
                contact.load(true);
            }
            mustReturnContact = contact;
        } catch (PIMException pime) {
            mustReturnContact = null;
            Log.e(CoreConfig.LOG_TAG, "BContactList - getItem ", pime);
        }
        return mustReturnContact;
    }

    /**
     * Uses contentUri as uri (might be contacts or group uri). Add parameter to this uri if the
     * personalAdapter is used.
     * 
     * @param contentUri the content uri that should not be null
     * @return the uri, flagged as sync adapter call if the personal Sync Adapter is used
     */
    protected final Uri asSyncAdapterUri(Uri contentUri) {
        if (this.personalSyncAdapter) {
            return contentUri.buildUpon().appendQueryParameter(
                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        } else {
            return contentUri;
        }
    }
    


    @Override
    public boolean supportDetectionModifications() {
        // modifications are detected only in native mode
        return this.accountController.getMode() == AccountControllerMode.MODE_NATIVE;
    }
    

	/**
	 * Only field 1400 is treated as a grouping field.
	 */
	@Override
    public boolean                       isGroupingField(int field) {
        boolean retValue = false;
        switch (field) {
            case 1400:
                retValue = true;
                break;
            default:
                break;
        }
        return retValue;
    }

    /**
     * The instance returned by getInstance is discarded; only AndroidDevice.isSupported decides
     * the result.
     */
    private static boolean isDeviceSupported(int device) {
        boolean retValue = false;

        DeviceFactory.getInstance();
        retValue = AndroidDevice.isSupported(device);

        return retValue;

    }


	/**
	 * Returns stringArraySize(field) when the device supports the field and index is 1400, and -1
	 * otherwise. For example, field 100 with index 1400 returns 7.
	 */
	@Override
    public int                           groupingArrayPos(int field, int index, IFields clientRequest) {
        int retValue = -1;
        if (isDeviceSupported(field)) {
            int position = stringArraySize(field);
            switch (index) {
                case 1400:
                    retValue = position;
                    break;
                default:
                    break;
            }
        }
        return retValue;
    }


	/**
	 * Returns 1400 only when the device supports itemType and the client request accepts field
	 * 1400 at element 0; otherwise it returns -1.
	 */
	@Override
    public int getGroupingField(int itemType, IFields clientRequest) {
        int retValue = -1;
        if (isDeviceSupported(itemType)) {
            // call to client request to check if do we have to sync the filed
            if (clientRequest.isSupported(1400, 0)) {
                retValue = 1400;
            }
        }
        return retValue;
    }

    @Override
    public IBatchModeCollector getBatchModeCollector() {
        return this.batchCollector;
    }
    

	@Override
    public void batchModeStart(List<String> fullDeleteList) {
        if (VersionTools.getSdkVersion() < Build.VERSION_CODES.ECLAIR) {
        }
    }
    /**
     * Perform commit action by applying bulk operations for all ContentProviderOperations.
     */
    @Override
    public IBatchModeCollector.BatchModeResult batchModeEnd() {
        IBatchModeCollector.BatchModeResult result = this.batchCollector.commit();
        this.batchCollector = new BatchModeCollector(context, ContactsContract.AUTHORITY);
        boolean hasMapping = result != null ?
            result.mapVirtualIds != null && result.mapVirtualIds.size() > 0 :
                false;
        // notify the additional PIM only when there is no virtual id mapping
        if(this.additionalPIM != null && !hasMapping) {
            this.additionalPIM.batchModeEnd();
        }
        return result;
    }
    /**
     * Get the server id of the given account.
     * @param accountName
     * @param accountType
     * @return The account server id.
     */
    public final String getAccountServerId(String accountName, String accountType) {
        return this.accountController.getAccountServerId(accountName, accountType);
    }
    
    
    
    @Override
    public void batchModeUpdateItemsHashcode(List<TBatchCmd> newOrModified, Map<TSyncItem, TSyncId> virtualMappings) {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - batchModeUpdateItemsHashcode");
        String[] projection = {
                RawContacts._ID,
                RawContacts.VERSION,
                RawContacts.STARRED
        };
        int newOrModifiedCount = newOrModified == null ? 0 : newOrModified.size();
        int virtualMappingsCount = virtualMappings == null ? 0 : virtualMappings.size();
        Map<String, TSyncId> ids = new HashMap<String, TSyncId>(newOrModifiedCount + virtualMappingsCount);
        if (newOrModified != null) {
            for(TBatchCmd tbc : newOrModified) {
                ids.put(tbc.SyncId._id, tbc.SyncId);
            }
        }
        if (virtualMappings != null) {
            for(Map.Entry<TSyncItem, TSyncId> entry : virtualMappings.entrySet()) {
                ids.put(entry.getKey().ClientId, entry.getValue());
            }
        }

        // query only when there are ids to update
        if (ids.size() > 0) {
            // The iterator splits the id set into IN-clause queries and yields one cursor per row
            // position.
            SelectInIterator iterator = new SelectInIterator(this.context, this.rawContactUri, projection, RawContacts._ID + " IN ",
                    null, ids.keySet().iterator(), ids.size());

            while (iterator.hasNext()) {
                Cursor cursor = iterator.next();
                if (cursor != null) {
                        // Column indexes follow the projection order: id, version, starred.
                        String id = cursor.getString(0); //RawContacts._ID
                        int version = cursor.getInt(1); //RawContacts.VERSION
                        int starred = cursor.getInt(2); //RawContacts.STARRED
                        int hashcode = BUtils.computeHashcode(version, starred);
                        TSyncId syncId = ids.get(id);
                        if (syncId != null) {
                            syncId.setHashcode(hashcode);
                        } else {
                            Log.e(CoreConfig.LOG_TAG, "BContactList - SYNC - batchModeUpdateNewItemsHashcode: TSyncId not found.");
                        }
                }
            }
            // The iterator is closed only after the loop finishes normally.
            iterator.close();
        }
    }
    
    /**
     * Get TSyncId with Hashcode for the current row of the cursor.
     * @param self
     * @param rawCursor
     * @return TSyncId with Hashcode for the given item.
     */
    public final TSyncId getVersionAndId(BContactList self, Cursor rawCursor) {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - getVersionAndId");
        // compute hash code
        int version = rawCursor.getInt(2);
        long id = rawCursor.getLong(0);
        int starred = rawCursor.getInt(1);
        
        int hashCode = BUtils.computeHashcode(version, starred);
        
        if (verboseLogging) {
            Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - getVersionAndId - Version = " + version +" Starred = " + starred + " HashCode = " + hashCode);
        }
        // create TSyncId specifying item
        TSyncId syncId = new TSyncId(Long.toString(id), 0L, hashCode);
        // add sync account for this item
        if(self.supportSyncAccount()) {
            String accountName = rawCursor.getString(3);// RawContacts.ACCOUNT_NAME
            String accountType = rawCursor.getString(4);// RawContacts.ACCOUNT_TYPE
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - getVersionAndId - Account name = "+accountName+" type = " + accountType);
           
            ContactAccount contactAccount = new ContactAccount(this.context, accountName, accountType);
            long accountId = AccountTools.getAccountLocalId(contactAccount);
            
            
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - getVersionAndId - Account LocalId = " + accountId);
            
            // Recording the account here is what lets getItem later map the sync id's account id
            // back to a name and type.
            this.accountsById.put(accountId, contactAccount);
            
            syncId.setAccountId(accountId);
        }
        return syncId;
    }
    @Override
    public void onNewGeneratedUID(long virtualLocalId, String serverId) {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BContactList - SYNC - onNewGeneratedUID - " + virtualLocalId + " <--> " + serverId);
        if(generatedUids == null) {
            generatedUids = new LongSparseArray<String>();
        }
        generatedUids.put(virtualLocalId, serverId);
    }
    
    /**
     * Never returns null; an empty map is created on first access.
     */
    public final LongSparseArray<String> getGeneratedUids() {
        if(generatedUids == null) {
            generatedUids = new LongSparseArray<String>();
        }
        return generatedUids;
    }
    
    /**
     * Null or empty names give false. The match is exact, case-sensitive and a linear scan of the
     * constructor-time snapshot.
     */
    public final boolean containsDisplayName(String displayName) {
        return !TextUtils.isEmpty(displayName) && displayNames != null ?
            displayNames.contains(displayName) :
            false;
    }
    
    /**
     * Reads DISPLAY_NAME from the aggregated Contacts table, not from raw contacts, and may add
     * null names. Any exception is logged and the names read so far are returned. The cursor is
     * closed in every case.
     */
    private static List<String> fetchDisplayNames(Context context) {
        List<String> contacts = new ArrayList<String>();
        
        Cursor phones = null;
        try {
            phones = context.getContentResolver()
                    .query(ContactsContract.Contacts.CONTENT_URI,
                            new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                            null);
            if (phones != null && phones.getCount() > 0) {
                while (phones.moveToNext()) {
                    String displayName = phones.getString(0);
                    contacts.add(displayName);
                }
            }
        } catch (Exception e) {
            Log.e(CoreConfig.LOG_TAG, "BContactList - SYNC - fetchContactsForDeDuplication Exception", e);
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return contacts;
    }
}
