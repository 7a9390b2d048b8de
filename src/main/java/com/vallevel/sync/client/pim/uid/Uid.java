package com.vallevel.sync.client.pim.uid;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BFields;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;

import java.util.List;
import java.util.Map;

/**
 * Contacts extension that keeps one UID per raw contact as its own data row with mime type
 * UID_MIME_TYPE. The field getters report the single value held in _uid, so they reflect only the
 * item most recently passed to load, loadContactData, saveContactData or setString.
 */
public class Uid implements IAdditionalPIM {
    /**
     * The UID value.<br>
     */
    private static final int UID = 5000;

    private static final int SUPPORTED_FIELD_COUNT = 1;

    public static final String UID_MIME_TYPE = "com.vallevel.mime/uid";
    public static final String UID_DATA_TYPE = "data1";

    // The name of the field.
    private static final String UID_NAME = "UID";

    protected static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
    private static final String TAG = "SYNC - Uid - ";

    private Context _context;

    /**
     * Map indexed on item ID.<br>
     * Stores the UID found or generated for each contact (in loadContactData and saveContactData).
     */
    private SparseArray<String> _uids;
    /**
     * UID of the item being processed now. It is shared by all calls and overwritten for each
     * item.
     */
    private String _uid;
    /**
     * True when _uid was provided through setString() and has not yet been used by saveContactData.
     */
    private boolean _uidSet;
    private Uri _contactTableUri;

    @Override
    public void init(Context context) {
        _context = context;
        _uids = new SparseArray<String>();
    }

    @Override
    public boolean equals(Object obj) {
        // Maybe we could compare field values here.
        return false;
    }

    @Override
    public int hashCode() {
        // You must override hashCode() in every class that overrides equals()
        return 0;
    }

    @Override
    public int getType() {
        return UID;
    }

    @Override
    public int supportedFieldsCount() {
        return SUPPORTED_FIELD_COUNT;
    }

    @Override
    public boolean isSupported(int type, int encoding) {
        return type == UID;
    }

    @Override
    public void getFields(BFields pFields) {
        pFields.addExtendedField(UID, UID_NAME);
    }

    @Override
    public int getFilledFields(int[] fldTab, int count) {
        if (_uid != null) {
            fldTab[count++] = UID;
        }
        return count;
    }

    @Override
    public int countValues(int fieldType) {
        // At most one UID value per item, and none until _uid has been set.
        return fieldType == UID && _uid != null ? 1 : 0;
    }

    @Override
    public void save(String id, IFields dbItem, boolean isBd, String token) {
    }

    @Override
    public void load(PIMItem dbItem, IFields dataHolder, TSyncItem tSyncItem, boolean lastSync) {
        // Reads only the cache that loadContactData or saveContactData filled. An item that has
        // not passed through either of them loads a null UID. Integer.parseInt throws
        // NumberFormatException if the item ID is not numeric.
        int itemId = Integer.parseInt(dbItem.getId());
        _uid = _uids.get(itemId, null);
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"load - UID is ready for "+itemId+": "+_uid);
    }

    @Override
    public void loadContactData(PIMItem dbItem, Cursor cursor) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"loadContactData");
        Integer itemId = Integer.parseInt(dbItem.getId());

        // The order matters: the stored Contacts row comes first, then the in-memory cache, and
        // only then a new value. This keeps an existing UID from being replaced by a freshly
        // generated one.
        _uid = findUidFromContactDataTable(cursor);
        if (TextUtils.isEmpty(_uid)) {
            // Before touching anything in the Contacts database, check for any internally cached data.
            _uid = _uids.get(itemId);
        }
        if (TextUtils.isEmpty(_uid)) {
            /*
             * No UID known for this item, we must create a UID value:
             * we use content (first-last) and/or number.
             */
            _uid = generateUid(dbItem);

            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"loadContactData: new UID generated "+itemId+" <--> "+_uid);

            // Send back the UID to the generic PIM list connector.
            dbItem.getPIMList().onNewGeneratedUID(itemId, _uid);

            // Add it to the Contact UID batch, for later overall commit.
            IBatchModeCollector batchEvent = dbItem.getPIMList().getBatchModeCollector();
            // Returning here also skips the cache put below. The generated UID is then neither
            // stored nor cached, and the next call generates a different one.
            if (batchEvent == null) {
                Log.e(CoreConfig.logTag, TAG+"saveContactData: invalid PIMList batch collector.");
                return;
            }
            // The insert is only queued. It reaches the Contacts database when the collector's
            // batch is committed.
            batchEvent.addInsert(
                ContentProviderOperation.newInsert(_contactTableUri)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, itemId)
                    .withValue(ContactsContract.Data.MIMETYPE, UID_MIME_TYPE)
                    .withValue(UID_DATA_TYPE, _uid)
                    .build());
        }

        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"loadContactData: item "+itemId+" <--> "+_uid);

        // Put the result in the map anyway.
        _uids.put(itemId, _uid);
    }

    /**
     * This method is called in two different use-cases:
     * <ul>
     * <li>with a cursor, so that UID is added as data to an already existing item,
     * <li>without a cursor, so that UID is added as data to a new item.
     * </ul>
     * @param pItem
     * @param cursor
     * @param rawIdx
     */
    @Override
    public void saveContactData(PIMItem pItem, Cursor cursor, int rawIdx) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"saveContactData");
        if (pItem == null) {
            Log.e(CoreConfig.logTag, TAG+"saveContactData: invalid PIM item.");
            return;
        }
        IBatchModeCollector batchEvent = pItem.getPIMList().getBatchModeCollector();
        if (batchEvent == null) {
            Log.e(CoreConfig.logTag, TAG+"saveContactData: invalid PIMList batch collector.");
            return;
        }

        boolean uidGenerated = false;
        int itemId = Integer.parseInt(pItem.getId());
        if (!_uidSet) {
            // No UID was provided through setString() for this item: use the cached one, if any.
            _uid = _uids.get(itemId);
        }
        _uidSet = false;
        if (TextUtils.isEmpty(_uid)) {
            // If we already created an UID (in loadContactData), _uid is already set
            _uid = generateUid(pItem);
            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"saveContactData: generate new UID from contact="+_uid);
            uidGenerated = true;
        }
        // else, _uid value was provided through setString() or load().

        // Keep the UID cached for this item.
        // The UID is cached before any operation is queued, so a later load sees it even if the
        // batch has not been committed yet.
        _uids.put(itemId, _uid);

        if (cursor != null) {
            // In the context of an existing item, we need to look for the existing UID data in the Contacts data database.
            String oldUid = findUidFromContactDataTable(cursor);
            // An empty stored value is treated like a missing row, so an insert is queued rather
            // than an update.
            if (TextUtils.isEmpty(oldUid)) {
                if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"saveContactData: ADD "+ (uidGenerated ? "new" : "provided") +" UID as data for an already existing item ="+_uid);
                // No Contacts data database row has been found, so add this UID as data for an existing item.
                batchEvent.addInsert(
                    ContentProviderOperation.newInsert(_contactTableUri)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, pItem.getId())
                        .withValue(ContactsContract.Data.MIMETYPE, UID_MIME_TYPE)
                        .withValue(UID_DATA_TYPE, _uid)
                        .build());
            } else {
                if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"saveContactData: UPDATE "+ (uidGenerated ? "new" : "provided") +" UID as data for an already existing item ="+_uid);
                // This item already has UID data, so simply update the appropriate row in the Contacts data database.
                batchEvent.addUpdate(
                    ContentProviderOperation.newUpdate(_contactTableUri)
                        .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[] {
                                        pItem.getId(),
                                        UID_MIME_TYPE
                                })
                        .withValue(UID_DATA_TYPE, _uid)
                        .build());
            }
        } else {
            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"saveContactData: ADD "+ (uidGenerated ? "new" : "provided") +" UID as data for a new item ="+_uid);
            // In the context of a new item insertion, add UID creation in the batch event.
            batchEvent.addInsert(
                    ContentProviderOperation.newInsert(_contactTableUri)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIdx)
                    .withValue(ContactsContract.Data.MIMETYPE, UID_MIME_TYPE)
                    .withValue(UID_DATA_TYPE, _uid)
                    .build());
        }
    }

    /**
     * Returns the data value of the first row whose mime type matches, ignoring case. It returns
     * null for a null or empty cursor or when no row matches. The cursor is left positioned on the
     * matching row or past the end.
     */
    private static String findUidFromContactDataTable(Cursor pCursor) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"findUidFromContactDataTable");
        String retUid = null;
        // Only getString(column_idx) when "UID" is the mime type.
        int dataIdx;
        if (pCursor != null && pCursor.moveToFirst()) {
            do {
                if (UID_MIME_TYPE.equalsIgnoreCase(pCursor.getString(pCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                    dataIdx = pCursor.getColumnIndex(UID_DATA_TYPE);
                    retUid = pCursor.getString(dataIdx);
                    if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG+"findUidFromContactDataTable: uid found in Contacts data="+retUid);
                    break;
                }
            } while (pCursor.moveToNext());
        }

        return retUid;
    }

    @Override
    public void delete(String id) {
    }

    @Override
    public int getAttributes(int type, int index) {
        switch (type) {
            case UID:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public String getString(int type, int index) {
        switch (type) {
            case UID:
                return _uid;
            default:
                return null;
        }
    }

    @Override
    public int getFieldDataType(int type) {
        switch (type) {
            case UID:
                return 4;
            default:
                return -1;
        }
    }

    @Override
    public int stringArraySize(int type) {
        return -1;
    }

    @Override
    public String[] getStringArray(int type, int index) {
        return null;
    }

    @Override
    public void setString(int type, int index, int attributes, String value) {
        if (type == UID && value != null) {
            _uid = value;
            _uidSet = true;
        }
    }

    private String generateUid(PIMItem dbItem) {
        String contactId;
        String lastName;
        String firstName = null;
        String number = null;
        // Name components of the contact.
        String[] nameContent = dbItem.getStringArray(106, 0);
        if (nameContent != null) {
            firstName = nameContent[1];
            lastName = nameContent[0];
        } else {
            lastName = null;
        }

        // Phone numbers of the contact: take the first one flagged with attribute 0x80.
        int len = dbItem.countValues(2);
        // Only the first phone value with attribute bit 0x80 set is used. If none has it, the
        // contact ID takes its place.
        for (int i=0 ; i < len ; ++i) {
            if ((dbItem.getAttributes(2, i) & 0x80) > 0) {
                number = dbItem.getString(2, i);
                break;
            }
        }
        contactId = dbItem.getId();
        if (number == null) {
            // Using contact ID value only if no phone number has been found.
            number = contactId;
        }
        UidCalculator calc = new UidCalculator(_context);
        String uid = calc.computeUid(firstName, lastName, number);
        return uid;
    }

    @Override
    public boolean isCompound(int type) {
        return type == UID;
    }

    @Override
    public long getDate(int type, int index) {
        return 0;
    }

    @Override
    public void batchModeStart(List<String> items, IFields fieldsUsed) {
    }

    @Override
    public void batchModeEnd() {
    }

    @Override
    public void setPimItem(PIMItem pim) {
    }

    @Override
    public void addBinary(int type, int index, byte[] value, int offset, int length) {
    }

    @Override
    public void setStringArray(int type, int index, int subAttrib, String[] value) {
    }

    @Override
    public void setDate(int type, int index, int subAttrib, long value) {
    }

    @Override
    public void itemStatus(TSyncId id, int status) {
    }

    @Override
    public void configure(Map<String, String> args) {
        // A missing or non-"true" argument means normal caller mode. Sync-adapter mode tags each
        // Contacts write with CALLER_IS_SYNCADAPTER.
        boolean isSyncAdapter = Boolean.parseBoolean(args.get("valueSyncAdapter"));
        if (isSyncAdapter) {
            _contactTableUri = ContactsContract.Data.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        } else {
            _contactTableUri = ContactsContract.Data.CONTENT_URI;
        }
    }
}
