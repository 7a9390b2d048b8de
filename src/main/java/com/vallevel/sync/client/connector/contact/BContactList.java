package com.vallevel.sync.client.connector.contact;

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
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector.BatchModeResult;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BPimConnector;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contact list implementation. This class implements standard CRUD operations for contacts.
 */
public class BContactList implements PIMList {

    /** Enables verbose logging. */
    private static final boolean localDebug = BPimConnector.LOCAL_DEBUG;

    /** Context parameter. */
    protected Context context;
    /** Content URI for raw contact manipulations */
    protected Uri rawContactUri;
    /** Enumeration for managing statements on raw contacts. */
    private ISyncIdEnumeration idEnumeration;
    /** Supported fields. */
    protected int[] supportedFields;
    /** Supported fields as SparseBooleanArray for faster lookup */
    protected SparseBooleanArray supportedFieldSet;
    /** Parameter allowing to use personal sync adapter mechanism. */
    protected boolean personalSyncAdapter = false;
    /** Whether phone numbers with an empty type are managed. */
    protected boolean manageEmptyPhoneType = true;
    /** An id used by the corresponding DB in the configuration file. */
    protected int dbId;
    /** Name of the Db. */
    protected String dbName;
    /** Attribute indicating whether formatted name order needs to be reversed. */
    protected boolean dontReverseFormattedName;
    /** Manager for batch mode. */
    protected BatchModeCollector batchCollector;
    /** Mode of the current id enumeration. */
    protected int enumerationMode;
    /** Raw contact ids tracked during a full sync in native mode. */
    protected ArrayList<Long> contactIds;
    /** Manager for reading/restoring account information */
    protected AccountController accountController;
    /** List of map id generated uid. */
    protected LongSparseArray<String> generatedUids;
    /** List of accounts saved in contacts database. */
    protected LongSparseArray<ContactAccount> accountsById;
    /** Whether sync accounts are supported (raw contacts mode). */
    protected boolean syncAccountSupported = false;
    /** Whether empty accounts are included. */
    protected boolean includeEmptyAccount = false;
    /** Settings of this list. */
    protected Map<String, String> configuration;
    /** Additional pims */
    protected ListIAdditionalPIM additionalPim;
    /** Whether the full-size photo is used. */
    protected boolean usePhotoFull;
    /** If set, resource size must not exceeds this limit */
    protected long maxResourceSize = -1;

    /**
     *  Constructor.
     *
     * @param accountController A {@link AccountController} object
     * @param dbId The identifier of the pim
     * @param context The application context
     * @param configuration Configuration of the pim
     * @param additionalPim Configured additional pim
     * @throws IOException In case any error occurs
     */
    public BContactList(AccountController accountController,
                        int dbId,
                        Context context,
                        Map<String, String> configuration,
                        ListIAdditionalPIM additionalPim) throws IOException {

        this.context = context;
        this.dbId = dbId;
        this.accountController = accountController;
        this.configuration = configuration;
        this.additionalPim = additionalPim;
        this.accountsById = new LongSparseArray<ContactAccount>();

        // A missing key yields null, which Boolean.parseBoolean treats as false, so empty accounts
        // are excluded unless the setting is explicitly "true".
        String includeEmptyAccount = this.configuration.get("includeEmptyAccount");
        this.includeEmptyAccount = Boolean.parseBoolean(includeEmptyAccount);

        // Unlike includeEmptyAccount, an absent or empty value keeps the field default of true;
        // only a present value can switch it off.
        String manageEmptyPhoneType = this.configuration.get("manageEmptyPhoneType");
        if (!TextUtils.isEmpty(manageEmptyPhoneType)) {
            this.manageEmptyPhoneType = Boolean.parseBoolean(manageEmptyPhoneType);
        }

        // Full-size photos are the default; only a non-empty "usePhotoFull" setting can turn them
        // off.
        this.usePhotoFull = true;
        String usePhotoFull = this.configuration.get("usePhotoFull");
        if (!TextUtils.isEmpty(usePhotoFull)) {
            this.usePhotoFull = Boolean.parseBoolean(usePhotoFull);
        }

        // Must I use and internal SyncAdapter or an Android Account
        this.syncAccountSupported = this.accountController.getMode() == AccountControllerMode.MODE_RAWCONTACTS;

        // Native mode and raw-contacts mode are mutually exclusive, so at most one of
        // personalSyncAdapter and syncAccountSupported is true; default mode leaves both false.
        this.personalSyncAdapter = (this.accountController.getMode() == AccountControllerMode.MODE_NATIVE);

        // A configured "DbName" takes precedence; the factory name for dbId is only a fallback.
        String dbName = configuration.get("DbName");
        if (!TextUtils.isEmpty(dbName)) {
            this.dbName = dbName;
        } else {
            this.dbName = BConnectorFactory.getDbName(this.dbId);
        }

        // Must run after syncAccountSupported is set, because initSupportedFields drops field 1410
        // when sync accounts are not supported.
        initSupportedFields();

        batchCollector = new BatchModeCollector(this.context, ContactsContract.AUTHORITY);

        // A failure here is rethrown as IOException, so the constructor never returns a list
        // without a raw contact URI.
        try {
            rawContactUri = this.accountController.getRawContactUri();
        } catch (PIMException ex) {
            Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList - BContactList: error while retrieving raw contact URI", ex);
            throw new IOException("Bad raw contact URI");
        }

        // The enumeration depends on the controller mode; a mode not covered by these cases leaves
        // idEnumeration null, and count, ids and close would then fail.
        try {
            switch (this.accountController.getMode()) {
                case MODE_RAWCONTACTS:
                    idEnumeration = new RawContactsIdEnumeration(this.context, this);
                    break;
                case MODE_NATIVE:
                    idEnumeration = new NativeRawIdEnumeration(this.context, this);
                    break;
                case MODE_DEFAULT:
                    idEnumeration = new DefaultRawIdEnumeration(this.context, this);
                    break;
            }
        } catch (PIMException ex) {
            Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList - BContactList: error creating contact enumeration", ex);
            throw new IOException("error creating contact enumeration");
        }

        // Runs last, once the mode flags are known, since accounts are only registered when sync
        // accounts are supported.
        initAccounts();
    }

    /**
     * Fills accountsById with every account the controller knows, keyed by its local id, so
     * getItem can map a sync id's account id back to its account.
     */
    private void initAccounts() {
        if (this.accountController != null && supportSyncAccount()) {
            for (ContactAccount contactAccount : this.accountController.getContactAccounts()) {
                long id = AccountTools.getAccountLocalId(contactAccount);
                if (localDebug) {
                    Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - initAccounts - Account LocalId = " + id);
                }
                this.accountsById.put(id, contactAccount);
            }
        }
    }

    /**
     * Gets the {@link AccountController} linked to this list
     *
     * @return the account controller
     */
    public final AccountController getAccountController() {
        return accountController;
    }

    /**
     * Returns whether the personal sync adapter is used.
     *
     * @return the 'usePersonalSyncAdapter'.
     */
    public boolean usePersonalSyncAdapter() {
        return personalSyncAdapter;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportSyncAccount() {
        return this.syncAccountSupported;
    }

    /**
     * {@inheritDoc}
     */
    public int getDbId() {
        return this.dbId;
    }

    /** {@inheritDoc} */
    public Object getParameters() {
        return this.context;
    }

    /** {@inheritDoc} */
    public boolean getDontReverseFormattedName() {
        return this.dontReverseFormattedName;
    }

    /** {@inheritDoc} */
    public void setDontReverseFormattedName(boolean dontReverse) {
        this.dontReverseFormattedName = dontReverse;
    }

    /** {@inheritDoc} */
    public int count() throws PIMException {
        int count = idEnumeration.count();
        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - count() # of contacts: " + count);
        }
        return count;
    }

    /** {@inheritDoc} */
    public void close() {

        // Releases the enumeration first; the purge below and the batch commit do not use it.
        idEnumeration.release();

        accountsById.clear();

        // In a full sync with the native mode, purge raw contacts flagged as deleted.
        if (enumerationMode == 1 && accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - close: mode SyncAdapter, delete all contacts marked as DELETED.");
            }
            // The sync adapter parameter is needed so the provider purges the rows instead of just
            // flagging them deleted again.
            int delete = context.getContentResolver().delete(addSyncAdapterParam(rawContactUri), RawContacts.DELETED + ">0", null);
            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - removeAllFlagDeleted: deleted = " + delete);
            }
        }

        // Dropping the tracked ids ends resume tracking; a later ids() call in full native mode
        // starts a fresh list.
        contactIds = null;

        // After close the collector is null, so any further delete, acknowledge or batchModeEnd
        // call on this list would fail.
        if (batchCollector != null) {
            batchCollector.commit();
            batchCollector = null;
        }
    }

    /**
     * Creates a new, unsaved contact.
     *
     * @return the created contact, or null on error
     */
    public final Contact createContact() {
        Contact lContact;
        try {
            // An id of -1 marks a contact that is not yet bound to a stored raw contact.
            lContact = createContactById(-1L);
        } catch (PIMException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList -  createContact", e);
            lContact = null;
        }
        return lContact;
    }

    /**
     * Creates a contact bound to the given raw contact id.
     * @param a_ID ID of the contact.
     * @return Created contact.
     * @throws PIMException PIM Exception as defined in API
     */
    final Contact createContactById(long a_ID) throws PIMException {
        return new BContact(context, a_ID, this);
    }

    /** {@inheritDoc} */
    public int[] getSupportedFields() {
        return supportedFields;
    }

    /** {@inheritDoc} */
    public boolean isSupportedField(int a_Field) {
        // Field 1410 may have been removed from the set even though it is still present in
        // supportedFields, so this check and getSupportedFields can disagree.
        return supportedFieldSet.get(a_Field);

    }

    /** {@inheritDoc} */
    public Enumeration<PIMItem> items() {
        return null;
    }

    /** {@inheritDoc} */
    public Enumeration<TSyncId> ids(int mode, IFields fields, IPIMFilterRecord filter) throws PIMException {

        // The mode is kept so close() and acknowledgeContact know whether a full native sync is in
        // progress.
        enumerationMode = mode;

        // reset server id attribute to detect deleted accounts
        accountController.resetAccountServerIds();

        // Full sync in native mode: keep track of the enumerated raw contact ids
        if (contactIds == null && enumerationMode == 1 && accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            contactIds = new ArrayList<Long>();
        }
        idEnumeration.populate(mode, fields, additionalPim, contactIds);

        return idEnumeration;
    }

    /** {@inheritDoc} */
    public void delete(String uid) {

        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - delete: add to batch list");
        }
        // uid must be a decimal raw contact id; a non-numeric value throws NumberFormatException.
        // The delete is only queued and runs when the batch is committed.
        Uri lUri = addSyncAdapterParam(ContentUris.withAppendedId(rawContactUri, Long.parseLong(uid)));
        batchCollector.addDelete(ContentProviderOperation.newDelete(lUri).build());
    }

    /**
     * Marks a contact as synchronized when the personal sync adapter is used.
     *
     * @param uid raw contact id
     */
    public final void acknowledgeContact(String uid) {
        if (personalSyncAdapter) {
            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - onContactAcknowledged: update contact " + uid);
            }

            // Same numeric-uid rule as delete(); the update is queued in the batch rather than
            // applied at once.
            Uri lUri = addSyncAdapterParam(ContentUris.withAppendedId(rawContactUri, Long.parseLong(uid)));

            ContentValues lValues = new ContentValues(2);
            // SYNC1 set to 1 marks the raw contact as already synchronized.
            lValues.put(RawContacts.SYNC1, 1);
            // remove dirty to avoid Android triggering a new sync
            lValues.put(RawContacts.DIRTY, 0);
            batchCollector.addUpdate(ContentProviderOperation.newUpdate(lUri).withValues(lValues).build());

            // Acknowledged ids leave the tracked list, so what remains, and what suspend() saves,
            // is the set of contacts not yet acknowledged.
            if (contactIds != null && accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
                // Long.valueOf is required so remove(Object) removes the matching value rather
                // than treating the argument as an index.
                contactIds.remove(Long.valueOf(uid));
            }
        }
    }

    /**
     * Deletes a contact when the personal sync adapter is used.
     *
     * @param uid raw contact id
     */
    public final void deleteIfPersonalAdapter(String uid) {
        if (personalSyncAdapter) {
            delete(uid);
        }
    }

    /** {@inheritDoc} */
    public PIMItem getItem(TSyncId id, boolean load, IFields fields) {
        try {
            long contactId;
            if (id != null) {
                contactId = Long.parseLong(id.getId());
            } else {
                contactId = -1L;
            }
            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getContact - Id = " + contactId);
            }
            BContact contact = (BContact) createContactById(contactId);
            // Account checks are only made for an existing item in raw-contacts mode; a null id
            // gives an unbound contact with no account.
            if (supportSyncAccount() && id != null) {
                long accountId = id.getAccountId();
                if (accountsById == null) {
                    Log.w(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getContact - Map of ContactAccount is null for id = " + contactId);
                    throw new PIMException("No sync account", 12);
                }
                ContactAccount account = accountsById.get(accountId);
                if (account != null) {
                    // Slave accounts always get server id "0" without consulting the controller.
                    if (account.isSlave()) {
                        if (localDebug) {
                            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getContact - Account Server Id = 0, Slave account " + accountId);
                        }
                        contact.setAccountServerId("0");
                    } else {
                        String serverId = accountController.getAccountServerId(account.getName(), account.getType());
                        if (localDebug) {
                            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getContact - Account Server Id = " + accountId);
                        }
                        // A master account with no server id is rejected, since the contact could
                        // not be routed on the server.
                        if (TextUtils.isEmpty(serverId)) {
                            throw new PIMException("Contact has unknown sync account server ID", 12);
                        }
                        contact.setAccountServerId(serverId);
                    }
                } else if (load) {
                    Log.w(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getContact - ContactAccount is null for id = " + contactId);
                    throw new PIMException("Sync account not found", 12);
                }
            }
            if (load) {
                contact.loadFields(fields);
            } else {
                // Without loading, fields are fetched on first access.
                contact.setLoadOnDemand(true);
            }
            return contact;
        } catch (PIMException e) {
            Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList - getItem ", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    public Enumeration<PIMItem> items(PIMItem contact) {
        return null;
    }

    /** {@inheritDoc} */
    public Enumeration<PIMItem> items(String matchingValue) {
        return null;
    }

    /** {@inheritDoc} */
    public void suspend(DataOutputStream adsSyncContext) {

        // store contact ids in permanent storage for resume purpose
        if (adsSyncContext != null && accountController.getMode() == AccountControllerMode.MODE_NATIVE) {

            int count = 0;

            if (contactIds == null) {
                count = 0;
            } else {
                count = contactIds.size();
            }

            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - suspend: saving items count = " + count);
            }

            try {
                adsSyncContext.writeInt(count);

                if (contactIds != null && contactIds.size() > 0) {
                    Iterator<Long> it = contactIds.iterator();
                    while (it.hasNext()) {
                        long id = it.next();
                        adsSyncContext.writeLong(id);
                    }
                    if (localDebug) {
                        Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - suspend, contact count = " + contactIds.size());
                    }
                }
            } catch (IOException e) {
                Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList -  suspend", e);
            }
        }

        // commit batch operations
        batchCollector.commit();
        batchCollector = null;
    }

    /** {@inheritDoc} */
    public void resume(DataInputStream adsSyncContext) throws SyncException {

        // Only native mode reads state, matching suspend(), which only writes in native mode.
        if (accountController.getMode() == AccountControllerMode.MODE_NATIVE) {
            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - resume: loading items...");
            }

            int count = 0;

            try {
                // read contact ids
                count = adsSyncContext.readInt();
                // With a count of zero or less the list is left as it was and the loop below does
                // not run.
                if (count > 0) {
                    contactIds = new ArrayList<Long>(count);
                    if (localDebug) {
                        Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - resume, contact count = " + count);
                    }
                }

                for (int index = 0; index < count; index++) {
                    Long lId = adsSyncContext.readLong();
                    contactIds.add(lId);
                }

            } catch (IOException e) {
                Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList - resume: can't read items.", e);
                // Any read failure aborts the resume with SyncException code 26.
                throw new SyncException(26);
            }
        }
    }

    /** {@inheritDoc} */
    public int stringArraySize(int field) {
        switch (field) {
            case 100:
                return 7;
            case 103:
            case 114:
            case 125:
            case 126:
            case 1100:
                return 1;
            case 106:
                return 5;
            case 109:
                return 2;
            default:
                return 0;
        }
    }

    /** {@inheritDoc} */
    public int[] getSupportedArrayElements(int field) {
        return null;
    }

    /** {@inheritDoc} */
    public String getArrayElementLabel(int field, int arrayElement) {
        return null;
    }

    /** {@inheritDoc} */
    public boolean isSupportedArrayElement(int field, int arrayElement) {
        return false;
    }

    /** {@inheritDoc} */
    public int getFieldDataType(int field) {
        switch (field) {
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

    /** {@inheritDoc} */
    public String getFieldLabel(int field) {
        return null;
    }

    /** {@inheritDoc} */
    public String getName() {
        return this.dbName;
    }

    /** {@inheritDoc} */
    public int[] getSupportedAttributes(int field) {
        switch (field) {
            case 100:
                return new int[] {32, 8, 512};
            case 103:
                return new int[] {8, 512, 32, 16, 131072};
            case 107:
                return new int[] {1, 2, 4, 8, 16, 131072};
            case 110:
                return new int[] {1, 2};
            case 114:
                return new int[] {
                        8, 12, 512, 516, 528, 576, 4608, 32, 36, 131072, 1, 2, 16, 64, 1024, 2048, 4096, 8192,
                        16384, 32768, 65536
                };
            case 117:
                return new int[] {8, 512, 32, 1};
            case 125:
                return new int[] {1, 2, 4, 8, 16, 64, 65536, 512, 1024, 2048, 4096, 8192, 16384, 32768, 131072};
            case 126:
                return new int[] {32, 131072};
            case 1100:
                // Each entry combines bit flags; 131072 ends this list as it ends several others.
                return new int[] {
                        1048584, 8388616, 67108872, 1073741832, 536870920, 268435464, 2097160, 4194312,
                        -2147483640, 1049088, 8389120, 67109376, 1073742336, 536871424, 268435968, 2097664, 4194816,
                        -2147483136, 1048608, 8388640, 67108896, 1073741856, 536870944, 268435488, 2097184, 4194336,
                        -2147483616, 131072
                };
            default:
                return null;
        }
    }

    /**
     * Initializes the supported fields and their lookup set.
     */
    private void initSupportedFields() {

        // The field array is shared with BContact rather than copied; only the lookup set is
        // changed here.
        this.supportedFields = BContact.SUPPORTED_FIELDS;
        supportedFieldSet = new SparseBooleanArray(supportedFields.length);
        for (int field : supportedFields) {
            supportedFieldSet.put(field, true);
        }

        if (!syncAccountSupported) {
            // remove sync account if not supported
            supportedFieldSet.delete(1410);
        }
    }

    /** {@inheritDoc} */
    public boolean isSupportedAttribute(int field, int attribute) {
        return false;
    }

    /** {@inheritDoc} */
    public int maxCategories() {
        return 0;
    }

    /** {@inheritDoc} */
    public int maxValues(int field) {
        return 0;
    }

    /** {@inheritDoc} */
    public boolean isCategory(String category) {
        return false;
    }

    /** {@inheritDoc} */
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /** {@inheritDoc} */
    public String[] getCategories() {
        return null;
    }

    /** {@inheritDoc} */
    public void setGroupId(String groupId) {
    }

    /** {@inheritDoc} */
    public void addCategory(String category) {
    }

    /** {@inheritDoc} */
    public void deleteCategory(String category, boolean deleteItems) {
    }

    /** {@inheritDoc} */
    public Enumeration<PIMItem> itemsByCategory(String category) {
        return null;
    }

    /** {@inheritDoc} */
    public void renameCategory(String currentCategory, String newCategory) {
    }

    /**
     * Adds the sync adapter caller parameter when the personal sync adapter is used.
     *
     * @param aUri the uri to complete
     * @return the resulting uri
     */
    protected final Uri addSyncAdapterParam(Uri aUri) {
        // Only in native mode is the caller marked as a sync adapter; other modes pass the URI
        // through unchanged.
        if (personalSyncAdapter) {
            aUri = aUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        }
        return aUri;
    }

    /** {@inheritDoc} */
    public boolean supportDetectionModifications() {
        return accountController.getMode() == AccountControllerMode.MODE_NATIVE;
    }

    /** {@inheritDoc} */
    public boolean isGroupingField(int main) {
        switch (main) {
            case 1400:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if Field support grouping.
     *
     * @param mainField Field to check
     * @param syncFields Fields of the sync
     * @return true if field is supported.
     */
    private static boolean isFieldGroupingSupported(int mainField, IFields syncFields) {

        // 131072 is the attribute that enables grouping for the main field in the current sync.
        boolean support = syncFields.isSupported(mainField, 131072);

        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - isFieldSupportGrouping() mainField : " + mainField + " support " + support);
        }
        return support;
    }

    /** {@inheritDoc} */
    public int groupingArrayPos(int main, int sub, IFields syncFields) {
        if (isFieldGroupingSupported(main, syncFields)) {
            switch (sub) {
                case 1400:
                    // The grouping value goes in the slot just after the main field's elements,
                    // for example index 7 for field 100.
                    return stringArraySize(main);
                default:
                    break;
            }
        }
        return -1;
    }

    /** {@inheritDoc} */
    public int getGroupingField(int main, IFields syncFields) {
        if (isFieldGroupingSupported(main, syncFields)) {
            if (syncFields.isSupported(1400, 0)) {
                return 1400;
            }
        }
        return -1;
    }

    /** {@inheritDoc} */
    public IBatchModeCollector getBatchModeCollector() {
        return batchCollector;
    }

    /** {@inheritDoc} */
    public void batchModeStart(List<String> paramsBatchmode) {

        if (VersionTools.getSdkVersion() < Build.VERSION_CODES.ECLAIR) {
            // do nothing
        }
    }

    /** {@inheritDoc} */
    public BatchModeResult batchModeEnd() {
        // A new collector is created right after the commit so that batching can continue after
        // this call.
        BatchModeResult commit = batchCollector.commit();

        batchCollector = new BatchModeCollector(context, ContactsContract.AUTHORITY);

        // notify additional PIMs only when no virtual ids were mapped
        boolean hasAdditionalPim = commit != null && commit.mapVirtualIds != null && commit.mapVirtualIds.size() > 0;
        if (additionalPim != null && !hasAdditionalPim) {
            additionalPim.batchModeEnd();
        }

        return commit;
    }

    /**
     * Gets server identifier of an account
     *
     * @param accountName Name of the account
     * @param accountType Type of the account
     * @return the server identifier of the account
     */
    public final String getAccountServerId(String accountName, String accountType) {
        return accountController.getAccountServerId(accountName, accountType);
    }

    /** {@inheritDoc} */
    public void batchModeUpdateItemsHashcode(
            final List<TBatchCmd> a_BatchCmds,
            final Map<TSyncItem,
            TSyncId> a_VirtualIds_Map) {

        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - batchModeUpdateItemsHashcode");
        }

        String[] projection = {
                RawContacts._ID,
                RawContacts.VERSION,
                RawContacts.STARRED
        };

        // Maps each uid to its sync id
        int count = a_BatchCmds == null ? 0 : a_BatchCmds.size();
        int vCount = a_VirtualIds_Map == null ? 0 : a_VirtualIds_Map.size();
        Map<String, TSyncId> mapUidSyncId = new HashMap<String, TSyncId>(count + vCount);

        if (a_BatchCmds != null) {
            // Read each new item hashcode
            for (TBatchCmd cmd : a_BatchCmds) {
                mapUidSyncId.put(cmd.SyncId._id, cmd.SyncId);
            }
        }

        // Merge created contact uids to load
        if (a_VirtualIds_Map != null) {
            for (Map.Entry<TSyncItem, TSyncId> entry : a_VirtualIds_Map.entrySet()) {
                mapUidSyncId.put(entry.getKey().ClientId, entry.getValue());
            }
        }

        Iterator<String> uids = null;

        if (mapUidSyncId.size() > 0) {

            uids = mapUidSyncId.keySet().iterator();

            // Queries are chunked by SelectInIterator over the uids; each result row refreshes the
            // matching sync id's hashcode.
            SelectInIterator selectInIterator = new SelectInIterator(context, rawContactUri, projection, RawContacts._ID + " IN ", null, uids, mapUidSyncId.size());
            Cursor newItemCursor = null;
            while (selectInIterator.hasNext()) {
                newItemCursor = selectInIterator.next();

                if (newItemCursor != null) {

                    if (localDebug) {
                        Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - batchModeUpdateNewItemsHashcode: cursor.getCount(): " + newItemCursor.getCount());
                    }

                    // Column order follows the projection: id, then version, then starred.
                    String tmpUid = newItemCursor.getString(0);
                    int version = newItemCursor.getInt(1);
                    int starred = newItemCursor.getInt(2);

                    // update the hashcode for this item
                    if (localDebug) {
                        Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - batchModeUpdateNewItemsHashcode: TSyncId id: " + tmpUid + " version: " + version + " starred" + starred);
                    }
                    // The hash is built the same way as in getVersionAndId, so values computed
                    // here and during enumeration can be compared.
                    int tmpHashCode = BUtils.mixHashBits(version, starred);

                    // Update TSyncId
                    TSyncId tSyncId = mapUidSyncId.get(tmpUid);
                    if (tSyncId != null) {
                        tSyncId.setHashcode(tmpHashCode);
                    } else {
                        // not supposed to happen
                        Log.e(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - batchModeUpdateNewItemsHashcode: TSyncId not found.");
                    }

                } else {
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - batchModeUpdateNewItemsHashcode: cursor invalid");
                    }
                }
            }
            selectInIterator.close();
        }
    }

    /**
     * Loads a contact from a database cursor and builds its {@link TSyncId}.
     *
     * @param context The application context
     * @param contactCursor The cursor to read
     * @param syncFields Fields to extract
     * @return Sync id object based on information loaded from a database cursor
     * @throws PIMException in case of error
     */
    public final TSyncId loadContactId(Context context, Cursor contactCursor, IFields syncFields) throws PIMException {

        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getContactIdAndLoad");
        }

        BContact contact = BContact.createFromCursor(context, this, contactCursor, syncFields);

        TSyncId syncId = new TSyncId(Long.toString(contact.rawContactId), contact);

        // resolve account associated to raw contact
        resolveAccountId(syncId, contactCursor, false);

        return syncId;
    }

    /**
     * This method creates a TSyncId containing the raw contact id and a hashcode formed with the raw contact
     * version and the starred status.
     *
     * @param contactCursor: this cursor must be returning the id, starred status, version, account name and
     * account type from raw_contacts table
     * @return the TSyncId containing information described above
     */
    public final TSyncId getVersionAndId(Cursor contactCursor) {

        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getVersionAndId");
        }

        // get version (raw contact), decide whether we are dirty
        int rawVersion = contactCursor.getInt(2);
        long contactId = contactCursor.getLong(0);
        int starred = contactCursor.getInt(1);
        int hashCode = BUtils.mixHashBits(rawVersion, starred);

        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getVersionAndId - Version = " + rawVersion + " Starred = " + starred + " HashCode = " + hashCode);
        }

        // associate contact version (raw contact) to sync id
        TSyncId syncId = new TSyncId(Long.toString(contactId), 0L, hashCode);

        // resolve the account and keep it in accountsById
        resolveAccountId(syncId, contactCursor, true);

        return syncId;
    }

    /** {@inheritDoc} */
    public void onNewGeneratedUID(final long contactId, final String uid) {
        if (localDebug) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - onNewGeneratedUID - " + contactId + " <--> " + uid);
        }
        // Created lazily, since most syncs generate no uids.
        if (this.generatedUids == null) {
            this.generatedUids = new LongSparseArray<String>();
        }
        this.generatedUids.put(contactId, uid);
    }

    /**
     * Gets the internal map id ref / generated uid
     *
     * @return the generated UIDs map
     */
    public final LongSparseArray<String> getGeneratedUids() {
        if (this.generatedUids == null) {
            this.generatedUids = new LongSparseArray<String>();
        }
        return this.generatedUids;
    }

    /**
     * Sets the maximum resource size.
     *
     * @param a_MaxResourceSize the limit
     */
    public final void setMaxResourceSize(final long a_MaxResourceSize) {
        if (CoreConfig.DEBUG && a_MaxResourceSize > 0) {
            Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - setMaxResourceSize - a_MaxResourceSize  = " + a_MaxResourceSize);
        }
        this.maxResourceSize = a_MaxResourceSize;
    }

    /**
     * Resolves identifier of account associated to contact
     *
     * @param syncId {@link TSyncId} representing currently read contact
     * @param contactCursor Cursor used to read contact datas
     * @param resolveAccount indicates whether the resolved account should be stored in accountsById
     */
    private void resolveAccountId(TSyncId syncId, Cursor contactCursor, boolean resolveAccount) {
        // Nothing is resolved outside raw-contacts mode or without a cursor, and the sync id's
        // account id stays unset.
        if (supportSyncAccount() && contactCursor != null) {
            String accountName = contactCursor.getString(3);
            String accountType = contactCursor.getString(4);

            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getAccountLocalId - Account name = " + accountName + " type = " + accountType);
            }
            ContactAccount account = accountController.getContactAccount(accountName, accountType);
            long localId = AccountTools.getAccountLocalId(account);

            if (localDebug) {
                Log.d(CoreConfig.LOG_TAG, "SYNC - BContactList - SYNC - getAccountLocalId - Account LocalId = " + localId);
            }
            syncId.setAccountId(localId);

            if (resolveAccount) {
                this.accountsById.put(localId, account);
            }
        }
    }
}
