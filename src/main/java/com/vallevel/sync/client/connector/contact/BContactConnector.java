/*
 * Adapts the generic PIM sync connector to contacts. init and initConnector build a BContactList,
 * pick the vCard encoding version and set capability flags, and the overrides here create, name,
 * encode, hash and acknowledge contact items against that list. compareAndUpdate settles conflicts
 * in one of three ways: it returns the incoming item untouched, re-reads the device entry, or
 * merges values field by field through compare and re-encodes the result. manageSoftDelete marks
 * contacts removed from the device for soft delete when they belong to an unknown account that is
 * not a slave. Most methods cast _pimList to BContactList, so initConnector must have run before
 * them.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.syncaccount.BSyncAccountConnector;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.FieldFullException;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.BUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BContactConnector extends BPimConnector {

    /**
     * Key read by init from its params. The value must be a Long, because it is cast directly and
     * unboxed, and it is forwarded as the list's maximum resource size.
     */
    public static final String MAX_RESOURCE_SIZE = "MAX_RESOURCE_SIZE";
    /**
     * Property key read in initConnector. A non-empty value replaces the default encoding version
     * set in the instance initializer.
     */
    private static final String VCARD_VERSION = "vCardVersion";

    private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

    /**
     * Set in initConnector from the list's support for field 105. getDisplayName tries the
     * formatted name only when this is true.
     */
    protected boolean _supportFormattedName;
    /**
     * Set in initConnector from the list's support for field 106. getDisplayName falls back to the
     * structured name only when this is true.
     */
    protected boolean _supportName;

    /**
     * Taken from the "AC" entry of the info map in initConnector and handed to the BContactList
     * constructor.
     */
    private AccountController _accountController;

    {
        // The instance initializer runs before every constructor body, so these defaults exist
        // before init or initConnector; initConnector may later replace _encodingVersion.
        _clientDbName = BConnectorFactory.getDbPath(2);
        _encodingContentType = "text/x-vcard";
        _encodingVersion = "2.1";
    }

    public BContactConnector() {
    }

    @Override
    public void init(Map<String, Object> params, DataInputStream inputStream) throws SyncException {
        // The base init runs first. The size is then applied to _pimList, which must already be a
        // BContactList. A present key holding null fails on unboxing, and a non-Long value fails
        // the cast.
        super.init(params, inputStream);
        if (params != null) {
            if (params.containsKey(MAX_RESOURCE_SIZE)) {
                ((BContactList) _pimList).setMaxResourceSize(((Long) params.get(MAX_RESOURCE_SIZE)).longValue());
            }
        }
    }

    @Override
    public void initConnector(Context context, int fiedLevel, Map<String, String> properties, Map<String, Object> info) throws IOException {
        super.initConnector(context, fiedLevel, properties, info);

        // initialize additional properties
        String vCardVersionReceived = properties.get(VCARD_VERSION);
        // A null or empty property keeps "2.1". For example, a received "3.0" becomes the version
        // the encoder is later built with. The properties map itself must not be null.
        if (!TextUtils.isEmpty(vCardVersionReceived)) {
            _encodingVersion = vCardVersionReceived;
        }
        // info must not be null. A null "AC" value is passed through to the list as is.
        _accountController  = (AccountController) info.get("AC");

        // A new list is built on every call, replacing any earlier one. It has to exist before the
        // field-support checks below and before any cast to BContactList elsewhere.
        _pimList = new BContactList(_accountController, fiedLevel, context, properties, _ListIAdditionalPIM);

        // 105: formatted name, 106: structured name
        _supportFormattedName = _pimList.isSupportedField(105);
        _supportName = _pimList.isSupportedField(106);
        // allow to use advanced features through additional pim facilities.
        if (_ListIAdditionalPIM != null) {
            // Field-level sync and stream hashing share one feature check, so they are switched on
            // or off together. Without the additional PIM helper, both keep whatever values they
            // already held.
            getCapabilities().FieldLevel = (_ListIAdditionalPIM.isFeatureEnabled(1411, 0));
            getCapabilities().SupportStreamHash = (_ListIAdditionalPIM.isFeatureEnabled(1411, 0));
        }

        // Soft delete is tied to sync-account support. manageSoftDelete does nothing unless
        // UseSoftDelete is set here.
        getCapabilities().SupportSyncAccount = _pimList.supportSyncAccount();
        _capabilities.UseSoftDelete = _pimList.supportSyncAccount();

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, "initConnector - VCardVersion:" + _encodingVersion
                    + " softDelete:" + _capabilities.UseSoftDelete);
        }
    }

    @Override
    public boolean useNatifSyncAdapter() {
        // Delegates to the list, so the answer depends on the list built in initConnector.
        return _pimList.usePersonalSyncAdapter();
    }

    @Override
    protected PIMItem createItem() {
        // Relies on _pimList being the BContactList created in initConnector.
        return ((BContactList) _pimList).createContact();
    }

    @Override
    protected String getDisplayName(PIMItem pimItem) {
        // The formatted name (105) wins if supported. A missing value throws
        // IndexOutOfBoundsException, which is logged and falls through to the structured name,
        // while a null value is returned as it is. Structured names join the first two elements:
        // {"Jean","Dupont"} gives "Jean Dupont", {null,"Dupont"} gives "Dupont", and two nulls
        // give null. Later elements are ignored, and any listed exception is logged and yields
        // null.
        Contact contact = (Contact) pimItem;
        try {
            if (_supportFormattedName) {
                try {
                    return contact.getString(105, 0);
                } catch (IndexOutOfBoundsException ioobe) {
                    Log.e(CoreConfig.logTag, "SYNC - getDisplayName() - No Formatted name, we build it");
                }
            }

            if (_supportName) {
                String names[] = contact.getStringArray(106, 0);
                if (names != null) {
                    String firstNameAndLastName = null;
                    if ((names.length > 0) && (names[0] != null)) {
                        firstNameAndLastName = names[0];
                    }
                    if ((names.length > 1) && (names[1] != null)) {
                        if (firstNameAndLastName == null) {
                            firstNameAndLastName = names[1];
                        } else {
                            firstNameAndLastName += " " + names[1];
                        }
                    }

                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.logTag, "SYNC - getDisplayName() - " + firstNameAndLastName);
                    }
                    return firstNameAndLastName;
                }
            }
        } catch (IllegalArgumentException iae) {
            Log.e(CoreConfig.logTag, "getDisplayName ", iae);
        } catch (IndexOutOfBoundsException iie) {
            Log.e(CoreConfig.logTag, "getDisplayName ", iie);
        } catch (UnsupportedFieldException ufe) {
            Log.e(CoreConfig.logTag, "getDisplayName ", ufe);
        }

        return null;
    }

    @Override
    protected void initEncoder() {
        // The encoder is built once, lazily, with the version and list current at the first call.
        // Changes to _encodingVersion after that do not reach it.
        if (_pimObjectEncoder == null) {
            _pimObjectEncoder = new BContactObjectEncoder(_encodingVersion, _pimList, _xmlStrParam, _ListIAdditionalPIM, false);
        }
    }

    @Override
    protected PIMItem convertItemAfterDecode(int fieldLevel, PIMItem pimItem) throws SyncException {
        // Decoded contacts pass through unchanged whatever the field level.
        return pimItem;
    }

    @Override
    protected String getExtendedFieldValue(PIMItem pimItem, int field) {
        // Contacts provide no extended field values.
        return null;
    }

    @Override
    public int getAttributes(PIMItem item, int fieldId, int index) {
        // For field 114 only, bit 0x80 is cleared from the base attributes when the encoder allows
        // attribute 128, which is the same bit, on that field. For example, 0x81 becomes 0x01.
        // Other fields keep their attributes, and _pimObjectEncoder must already exist.
        int attributes = super.getAttributes(item, fieldId, index);
        if (fieldId == 114
                && (attributes & 0x80) > 0) {
            if (_pimObjectEncoder.isAttributeAllowed(fieldId, 128)) {
                attributes &= ~0x80;
            }
        }
        return attributes;
    }

    @Override
    protected long getHashCode(PIMItem item, boolean incremental) {
        // Incremental requests always get -1; full requests get the item's own hashCode.
        return incremental ? -1 : item.hashCode();
    }

    @Override
    public void itemStatus(TSyncId id, String itemName, int status) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, "SYNC - BContactConnector.itemStatus " + " - Item id : " + id._id
                    + " with status " + status);
        }
        // Status 213 is dropped entirely, including the helper notification, unless truncated
        // items are supported. Otherwise, state 1 or 2 with any status but 420 acknowledges the
        // contact, and state 3 with a status below 500 recreates it from its id. That id must
        // parse as a long, and a NumberFormatException is not caught here. The helper is notified
        // in every handled case.
        if (status != 213 || getCapabilities().SupportTruncatedItem) {
            if ((status != 420)
                    && ((id._state == 1) || (id._state == 2))) {
                ((BContactList) _pimList).acknowledgeContact(id._id);
            } else if (id._state == 3) {
                if (status < 500) {
                    try {
                        ((BContactList) _pimList).createContactById(Long.parseLong(id._id));
                    } catch (PIMException e) {
                        Log.e(CoreConfig.logTag, "SYNC - BContactConnector.itemStatus", e);
                    }
                }
            }
            if (_ListIAdditionalPIM != null) {
                _ListIAdditionalPIM.itemStatus(id, status);
            }
        }
    }

    /**
     * Exposes the list's map of generated UIDs, keyed by long contact id.
     */
    public LongSparseArray<String> getNewContactsUIDs() {
        return ((BContactList) _pimList).getGeneratedUids();
    }


    @Override
    public TSyncItem compareAndUpdate(TSyncItem item, IDataConnector.ConflictRules conflictRules) throws SyncException {
        // SERVER_WIN returns the incoming item as it is. CLIENT_WIN replaces it with a fresh read
        // of the device entry, or with null if that read fails. Any other rule merges the two and
        // re-encodes the result.
        if (conflictRules == IDataConnector.ConflictRules.SERVER_WIN) {
            // do nothing
            return item;
        }

        PIMItem mergedItem = null;
        if (conflictRules == IDataConnector.ConflictRules.CLIENT_WIN) {
            try {
                item = getEntry(new TSyncId(item.ClientId,
                                false), 0,
                        false);
            } catch (SyncException e) {
                Log.e(CoreConfig.logTag, "compareAndUpdate ", e);
                item = null;
            }
        } else {
            // The incoming item is decoded here. serverItem and deviceItem below are both obtained
            // through identical getPimItem calls on the same ClientId.
            PIMItem pimItem = getPimItem(item, new TSyncId(item.ClientId, false));
            PIMItem serverItem = getPimItem(new TSyncId(item.ClientId, false), true);
            PIMItem deviceItem = getPimItem(new TSyncId(item.ClientId, false), true);


            // Makes sure _pimObjectEncoder exists before the instanceof check and the encode call
            // further down.
            initEncoder();

            if (pimItem != null
                    && (_pimObjectEncoder != null)
                    && (_pimObjectEncoder instanceof BContactObjectEncoder)) {
                try {
                    // The decoded incoming item is passed as compare's first parameter and the
                    // stored item as its second. Incoming values are therefore written into the
                    // stored item, which becomes the merge result. A PIMException leaves
                    // mergedItem null.
                    mergedItem = compare(pimItem, serverItem, deviceItem);
                } catch (PIMException e) {
                    Log.e(CoreConfig.logTag, "compareAndUpdate ", e);
                }
            }
            // A fresh item is returned unless encoding fails, which returns null. If the merge
            // produced nothing, it carries only the encoding type and version, with no ClientId,
            // Display or Data.
            item = new TSyncItem();
            item.EncodingType = _encodingContentType;
            // The version is the configured vCard version.
            item.EncodingVersion = _encodingVersion;

            if (mergedItem != null) {
                // The id comes from the merged item, and the display name comes from
                // getDisplayName. If encoding fails, the whole result becomes null rather than a
                // partial item.
                item.ClientId = mergedItem.getId();
                item.Display = getDisplayName(mergedItem);
                try {
                    item.Data = _pimObjectEncoder.encode(mergedItem);
                } catch (SyncException e) {
                    Log.e(CoreConfig.logTag, "compareAndUpdate ", e);
                    item = null;
                }
            }
        }
        return item;
    }

    /**
     * Copies values from the first item into the second item, which is changed in place and
     * returned; a null first item returns the second untouched. Every field of the first item is
     * walked index by index. Fields mapped to type 0, and values whose attributes the encoder
     * rejects, are skipped. A failing value is logged and the next index is tried, and a failing
     * field is logged and the next field is tried, so one bad value never stops the merge.
     */
    private PIMItem compare(PIMItem pimServerItem, PIMItem pimItem,
                            PIMItem deviceItem) throws PIMException {
        if (pimServerItem == null) {
            return pimItem;
        }
        final int fields[] = pimServerItem.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // The number of values in this field
                final int nb = pimServerItem.countValues(fields[i]);
                // mapped types: 0 ignored, 1 binary, 2 int, 3 date, 4 string, 5 string array, 6 boolean
                final int fieldType = _pimObjectEncoder.getMappedType(fields[i]);
                if (fieldType == 0) {
                    continue;
                }
                for (int index = 0; index < nb; index++) {

                    final int attributes = pimServerItem.getAttributes(fields[i],index);
                    if (!_pimObjectEncoder.isAttributeAllowed(fields[i],attributes)) {
                        continue;
                    }

                    try {
                        // This path is taken for string-array fields whose related field allows
                        // attribute 0, and only when both items are BContact. It gathers the first
                        // element of every value of this field on deviceItem. Each non-empty
                        // incoming element missing from that set rewrites the whole array at this
                        // index. For example, incoming {"a","b"} against device firsts {"a"}
                        // writes once, for "b". deviceItem must not be null here.
                        if (fieldType == 5
                                && _pimObjectEncoder.isAttributeAllowed(_pimObjectEncoder.getRelatedField(fields[i]), 0)) {
                            if (pimServerItem != null && pimItem != null && pimItem instanceof BContact
                                    && pimServerItem instanceof BContact) {
                                String serverValues[] = pimServerItem.getStringArray(fields[i], index);
                                // first values already present on the device for this field
                                Set<String> deviceValues = new HashSet<>();
                                int deviceFields[] = deviceItem.getFields();
                                for (int j = 0; j < deviceFields.length; j++) {
                                    if (deviceFields[j] == fields[i]) {
                                        int deviceCount = deviceItem.countValues(deviceFields[j]);
                                        for (int k = 0; k < deviceCount; k++) {
                                            String deviceValue[] = deviceItem.getStringArray(deviceFields[j], k);
                                            if (deviceValue != null && deviceValue.length > 0) {
                                                deviceValues.add(deviceValue[0]);
                                            }
                                        }
                                    }
                                }
                                for (int j = 0; j < serverValues.length; j++) {
                                    if (!TextUtils.isEmpty(serverValues[j])
                                            && !deviceValues.contains(serverValues[j])) {
                                        pimItem.setStringArray(fields[i], index, attributes, serverValues);
                                    }
                                }
                            }
                        } else {
                            switch (fieldType) {
                                case 1:

                                    // Binary data is appended at this index. A full field, a bad
                                    // argument or an unsupported field is logged and does not stop
                                    // the merge.
                                    byte[] data = pimServerItem.getBinary(fields[i], index);
                                    if (data != null && data.length > 0) {
                                        try {
                                            pimItem.addBinary(fields[i], index, data, 0, data.length);
                                        } catch (FieldFullException ffe) {
                                            Log.e(CoreConfig.logTag, "compare ", ffe);
                                        } catch (IllegalArgumentException iae) {
                                            Log.e(CoreConfig.logTag, "compare ", iae);
                                        } catch (UnsupportedFieldException ufe) {
                                            Log.e(CoreConfig.logTag, "compare ", ufe);
                                        }
                                    }
                                    break;
                                case 4:

                                    // Null or empty strings never overwrite the target's existing
                                    // value.
                                    String value = pimServerItem.getString(fields[i], index);
                                    if (value != null && value.length() != 0) {
                                        pimItem.setString(fields[i], index, attributes, value);
                                    }
                                    break;

                                case 5:

                                    // Empty positions in the first item's array are filled from
                                    // non-empty positions of the second item's array, and the
                                    // result is written into the second. For example, first
                                    // {"","Paris"} and second {"Lyon","Nice"} give
                                    // {"Lyon","Paris"}. The loop runs over the second array's
                                    // length, so a shorter first array ends in an exception that
                                    // the per-value catch logs.
                                    String valueTab[] = pimServerItem.getStringArray(fields[i], index);
                                    if(valueTab==null ||valueTab.length==0){
                                        break;
                                    }
                                    final String valueTabDevice[] = pimServerItem.getStringArray(fields[i], index);
                                    final String valueTabServer[] = pimItem.getStringArray(fields[i], index);
                                    for (int j = 0; j < valueTabServer.length; j++) {
                                        if (!TextUtils.isEmpty(valueTabServer[j])
                                                && TextUtils.isEmpty(valueTabDevice[j])) {
                                            valueTabDevice[j] = valueTabServer[j];
                                        }
                                    }
                                    pimItem.setStringArray(fields[i], index, attributes, valueTabDevice);

                                    break;

                                case 2:

                                    // An int always turns into a non-empty string, so the value is
                                    // always written after the round trip. Only a full field is
                                    // caught separately.
                                    String valueAsString = String.valueOf(pimServerItem.getInt(fields[i], index));
                                    if (valueAsString != null && valueAsString.length() != 0) {
                                        int intValue = Integer.parseInt(valueAsString);
                                        try {
                                            pimItem.setInt(fields[i], index, attributes, intValue);
                                        } catch (FieldFullException ffe) {
                                            Log.e(CoreConfig.logTag, "", ffe);
                                        }
                                    }
                                    break;

                                case 3:
                                    // server value
                                    final String valueServer = BUtils.formatIsoDateTime(pimServerItem.getDate(fields[i], index));
                                    if (valueServer != null && valueServer.length() > 0) {
                                        long longValue = BUtils.parseTimestampWithOptions(valueServer, false, false).getTime();
                                        pimItem.setDate(fields[i], index, attributes, longValue);
                                    }
                                    break;

                                case 6:

                                    // If the indexed write hits a full field, it is retried at
                                    // index 0. If the retry also fails, the original
                                    // FieldFullException is logged.
                                    valueAsString = String.valueOf(pimServerItem.getBoolean(fields[i],index));
                                    if (valueAsString != null && valueAsString.length() != 0) {
                                        try {
                                            pimItem.setBoolean(fields[i], index, attributes, Boolean.parseBoolean(valueAsString));

                                        } catch (FieldFullException ufe1) {
                                            try {
                                                pimItem.setBoolean(fields[i], 0, attributes,
                                                        Boolean.parseBoolean(valueAsString));
                                            } catch (Exception e) {
                                                Log.e(CoreConfig.logTag, "SYNC - encoder.pim.BPimObjectEncoder.java.setString --> setBoolean() failed with Excn: ", ufe1);
                                            }

                                            if (CoreConfig.DEBUG) {
                                                Log.d(CoreConfig.logTag, "SYNC - Max nb of values reached for field " + fields[i] + " attributes " + attributes);
                                            }
                                            Log.e(CoreConfig.logTag, "", ufe1);
                                        }
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(CoreConfig.logTag,e.getMessage() +", continue to encode field at position +1", e);
                    }

                }
            } catch (Exception e) {
                Log.e(CoreConfig.logTag,e.getMessage() +", continue to encode other fields");
            }
        }
        return pimItem;
    }

    @Override
    public boolean manageSoftDelete(ArrayList<TSyncId> deviceRemoved) {
        // Only non-null ids whose account id is missing from accountsById are considered, and only
        // when soft delete is enabled and the map exists. Slave ids are loaded at most once per
        // call. The long account id is narrowed to int so that it boxes to an Integer matching the
        // slave list. Slave-account contacts and known-account contacts are left as they are, and
        // the method returns false in every case.
        if (_capabilities.UseSoftDelete) {
            if (deviceRemoved != null) {
                ArrayList<Integer> slaveAccounts = null;

                for (TSyncId id : deviceRemoved) {
                    if (id == null) {
                        continue;
                    }
                    if (((BContactList) _pimList).accountsById != null) {
                        long localAccountId = id.getAccountId();
                        // contact whose account is unknown: soft delete unless the account is a slave
                        if (((BContactList) _pimList).accountsById.get(localAccountId) == null) {
                            // load the slave account ids only once
                            if (slaveAccounts == null) {
                                slaveAccounts = BSyncAccountConnector.getSlaveIds(_context);
                            }
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.logTag, "SYNC - manageSoftDelete(): " +id._id
                                        + ", localAccountId = " + localAccountId);
                            }

                            if (slaveAccounts != null && slaveAccounts.contains((int) localAccountId)) {
                                // the account is a slave
                                continue;
                            } else {
                                if (LOCAL_DEBUG) {
                                    Log.d(CoreConfig.logTag, "SYNC - manageSoftDelete(): forcing softDelete");
                                }
                                id.softDelete();
                                continue;
                            }
                        }
                    }
                }
            } else if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, "SYNC - BContactConnector - useSoftDelete invalid parameter");
            }
        } else if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "SYNC - BContactConnector - useSoftDelete _capabilities.UseSoftDelete invalid");
        }
        return false;
    }
}
