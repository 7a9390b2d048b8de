/*
 * Adapts a PIM list (a store of items such as contacts) to the sync engine's data-connector
 * interface: it lists local ids, encodes stored items for sending, decodes incoming data into
 * items and commits them, and exchanges field capabilities with the server. Subclasses supply item
 * creation, display names, encoder setup and hash codes. The encoder's field table is shared by
 * the capability exchange, the id listing, reads and writes. Calls are expected in this order:
 * initConnector, init (reads UI parameters and resumes list state), open (sets up the encoder and
 * loads fields), createListIds, then hasNextId/nextSyncId/getEntry, and finally close and
 * terminate. An optional additional PIM store mirrors loads, saves and deletes; in batch mode,
 * saves of new items wait for the batch callbacks.
 */
package com.vallevel.sync.client.pim;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TConnectorCapabilities;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TEncodingInf;
import com.vallevel.sync.client.engine.parser.TPropParam;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TSyncCapabilities;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.InvalidNextElementException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class BPimConnector implements IDataConnector {

	private static final String TAG = "SYNC - BPimConnector - ";
	/**
	 * Non-final flag that defaults to CoreConfig.DEBUG and gates verbose logging; several logs
	 * test CoreConfig.DEBUG directly and ignore this flag.
	 */
	public static boolean LOCAL_DEBUG = CoreConfig.DEBUG;

	/**
	 * Announced by getDataStore; the array reference itself is handed out, so changing
	 * dataStore.SyncModes changes it for every later call.
	 */
	private static final int[] SYNC_DEFAULT_SUPPORTED_MODES = { 1, 2, 6, 7 };
	/**
	 * Parameter name used to advertise field attributes in getFieldProperty and matched when
	 * reading remote capabilities in setDataStore.
	 */
	private static final String TYPE = "TYPE";
	/**
	 * Prefix marking a compound property in remote capabilities; the rest of the name after it
	 * becomes the key passed to setSupportedComponents.
	 */
	private static final String COMPOUND = "X-COMPOUND-";

	/**
	 * Set in initConnector; here it only appears in getCount's debug log.
	 */
	protected int _DbId;

	/**
	 * Never assigned in this class, so a subclass must set it before init, open or getCount;
	 * terminate sets it to null.
	 */
	protected PIMList _pimList;
	protected TConnectorCapabilities _capabilities;
	/**
	 * Built by createListIds; hasNextId nulls it once it runs out, and close nulls it too.
	 */
	protected Enumeration<TSyncId> _ids;
	protected String _clientDbName;
	/**
	 * Created by the subclass in initEncoder; its getFields() is the shared field table. close
	 * nulls it, so initEncoder must run again, through open for example, before the connector is
	 * reused.
	 */
	protected BPimObjectEncoder _pimObjectEncoder;
	protected IPIMFilterRecord _filterRecord = null;
	protected String _encodingContentType;
	protected String _encodingVersion;
	protected Context _context;
	/**
	 * Set by open when the field table fails to load, and reported through sendDevInf; nothing
	 * here resets it.
	 */
	private boolean _sendDevInf;

	protected Map<String, String> _xmlStrParam;

	/**
	 * Remembered from createListIds so that getEntry computes missing hash codes only during a
	 * slow sync.
	 */
	protected boolean mSlowSync;
	/**
	 * Optional; created from a factory in initConnector, and every use is guarded against null.
	 */
	protected ListIAdditionalPIM _ListIAdditionalPIM;

	protected TPimConnectorParameters _parameters;

	/**
	 * Fixes the flags that never change; mapping, batch mode and hash code flags are decided later
	 * in init.
	 */
	public BPimConnector() {
		_capabilities = new TConnectorCapabilities();
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.SupportTruncatedItem = false;
		_capabilities.OneItemPerPackage = false;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = null;
	}

	/**
	 * @see IDataConnector#getCapabilities()
	 */
	@Override
	public final TConnectorCapabilities getCapabilities() {
		return _capabilities;
	}

	/**
	 * @see IDataConnector#init(Map, DataInputStream)
	 */
	@Override
	public void init(Map<String, Object> params, DataInputStream a_Input) throws SyncException {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, TAG + "init() " + _clientDbName);
		}

		if (params != null) {
			// The UI parameters are cast from the "UI" key; if they are absent, the list settings
			// and the mapping flags keep their defaults.
			_parameters = (TPimConnectorParameters)params.get("UI");
			if (_parameters != null) {
				_pimList.setGroupId(_parameters.accountName);
				_pimList.setDontReverseFormattedName(_parameters.readOnly);

				if (_parameters.noServerMapping) { //disable mapping
					// Only ever turns mapping off; if the flag is false, the current value is left
					// as it is.
					_capabilities.SendMapping = false;
				}

				if (_parameters.sendServerIdForAllCmds) {
					_capabilities.ServerIdForAllCmds = true;
				}
			}

			// Mapping and hash codes are used only when the list cannot detect changes itself. For
			// example, supportDetectionModifications() returning true gives UseMapping false and
			// UseHashCode false. This block runs only for a non-null params map.
			_capabilities.UseMapping = _pimList.supportDetectionModifications() ? false : true;
			_capabilities.UseBatchMode = true;
			_capabilities.UseHashCode = _capabilities.UseMapping;

			if (a_Input != null) {
				// Restores list state written by a previous close through suspend.
				_pimList.resume(a_Input);
			}
		}
	}

	/**
	 * @see IDataConnector#terminate()
	 */
	@Override
	public void terminate() {
		try {
			// A failure to close is only logged; the list is dropped anyway, so a subclass must
			// supply a new one before any further use.
			_pimList.close();
		} catch (PIMException e) {
			Log.e(CoreConfig.LOG_TAG, TAG + "terminate: exception", e);
		}

		_pimList = null;
	}


	@Override
	public void close(DataOutputStream a_Output) throws SyncException {
		// Releases the encoder and the id enumeration before saving list state; state is suspended
		// only when an output stream is given.
		_pimObjectEncoder = null;
		_ids = null;
		if (a_Output != null) {
			_pimList.suspend(a_Output);
		}
	}
	/**
	 * @see IDataConnector#createListIds(boolean, boolean, long)
	 */
	@Override
	public void createListIds(boolean a_slowSync, boolean a_CheckDbChanges, long a_lastSyncDate) throws SyncException {
		// Mode 1 is used for a slow sync and 0 otherwise; the mode, the encoder's fields and the
		// optional filter all go to ids().
		int ModeOfIds = 0;

		mSlowSync = a_slowSync;
		if (a_slowSync) {
			ModeOfIds = 1;

			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "createListIds - Mode Contact");
			}
		} else {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "createListIds - Mode Id");
			}

			ModeOfIds = 0;
		}

		try {
			// Needs the encoder from open. PIM failures and security denials become different
			// SyncException codes, and the original exception is not kept.
			_ids = _pimList.ids(ModeOfIds, _pimObjectEncoder.getFields(), _filterRecord);
		} catch (PIMException e) {
			throw new SyncException(6);
		} catch (SecurityException e) {
			throw new SyncException(1);
		}
	}

	/**
	 * @see IDataConnector#getCount()
	 */
	@Override
	public int getCount() throws SyncException {
		int count;
		try {
			count = _pimList.count();
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "database : " + _DbId + " getCount - " + count + "");
			}

		} catch (PIMException e) {
			throw new SyncException(5);
		}

		return count;
	}

	/**
	 * @see IDataConnector#getDataStore()
	 */
	@Override
	public TDataStore getDataStore() {
		// Encoding and decoding share a single TEncodingInf object and array, so they always
		// announce the same content type and version.
		TDataStore dataStore = new TDataStore();
		dataStore.SourceRef = _clientDbName;

		dataStore.EncodingPref = new TEncodingInf();
		dataStore.EncodingPref.ContentType = _encodingContentType;
		dataStore.EncodingPref.Version = _encodingVersion;

		dataStore.Encoding = new TEncodingInf[1];

		dataStore.Encoding[0] = dataStore.EncodingPref;

		dataStore.DecodingPref = dataStore.EncodingPref;
		dataStore.Decoding = dataStore.Encoding;

		dataStore.FilterRx = null;

		dataStore.SyncModes = SYNC_DEFAULT_SUPPORTED_MODES;

		dataStore.SyncCapabilities = new TSyncCapabilities[1];
		// getSyncCapabilities returns null when there are no fields, and the array then holds a
		// null entry.
		dataStore.SyncCapabilities[0] = getSyncCapabilities();

		dataStore.FilterCapabilities = null;

		dataStore.SupportHierarchicalSync = false;

		dataStore.MaxGuidSize = 0;

		dataStore.Memory = null;

		return dataStore;
	}

	/**
	 * @see IDataConnector#hasNextFolderId()
	 */
	@Override
	public boolean hasNextFolderId() {
		return false; // Not Handled
	}

	/**
	 * @see IDataConnector#nextFolderId()
	 */
	@Override
	public TSyncId nextFolderId() {
		return null; // Not Handled
	}

	/**
	 * @see IDataConnector#hasNextId()
	 */
	@Override
	public boolean hasNextId() {
		// Side effect: once the enumeration runs out, it clears _ids and _currentPimItem, so later
		// calls return false until createListIds runs again.
		boolean hasMore = false;

		if (_ids != null) {
			hasMore = _ids.hasMoreElements();

			if (hasMore == false) {
				if (LOCAL_DEBUG)Log.d(CoreConfig.LOG_TAG, TAG + "hasNextId - no more elements");

				_currentPimItem = null;
				_ids = null;
			}
		}

		return hasMore;
	}

	@Override
	public boolean checkNumberOfChangeRequired() {
		return false;
	}
	/**
	 * @see IDataConnector#nextSyncId(boolean)
	 */
	@Override
	public TSyncId nextSyncId(boolean a_AllowSkip) throws SyncException {
		// Reads the next id and decides how to handle a failing element. With a_AllowSkip true, an
		// invalid or missing element becomes SyncException(9). With it false, the element is
		// skipped and the next one tried; for example, if the first of two ids throws
		// NoSuchElementException, the second is returned. Any other exception is always skipped.
		// If the last element fails, or the element read is null, the method returns null.
		TSyncId a_Id = null;
		TSyncId id = null;

		boolean handleException = false;
		if (hasNextId()) {
			do {
				handleException = false;
				try {
					a_Id = _ids.nextElement();

					if (LOCAL_DEBUG) {
						Log.d(CoreConfig.LOG_TAG, TAG + "nextSyncId() id=" + a_Id);
					}

					if (a_Id == null) {
						Log.w(CoreConfig.LOG_TAG, TAG + "nextSyncId - id is null");

						return id;
					}

				} catch (InvalidNextElementException e) {
					Log.e(CoreConfig.LOG_TAG, TAG + "nextSyncId() - invalid next element: " + e);

					if (a_AllowSkip) {
						throw new SyncException(9, e.getMessage(), e.getId());
					} else {
						handleException = true;
					}
				} catch (NoSuchElementException e) {
					Log.e(CoreConfig.LOG_TAG, TAG + "nextSyncId() - no such element: " + e);

					if (a_AllowSkip) {
						throw new SyncException(9, e.getMessage());
					} else {
						handleException = true;
					}
				} catch (Exception e) {
					Log.e(CoreConfig.LOG_TAG, TAG + "nextSyncId() - unexpected exception: " + e);
					handleException = true;
				}

			} while (handleException && hasNextId());

			if (handleException) {
				Log.e(CoreConfig.LOG_TAG, TAG + "nextSyncId - error");

				return id;
			}
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "nextSyncId - no more id");
			}
			return id;
		}

		return a_Id;
	}

	/**
	 * Returns 0 when the field or index is invalid or unsupported, so a caller sees an error the
	 * same way as "no attributes".
	 */
	public int getAttributes(PIMItem contact, int field, int index) {
		int ret = 0;
		try {
			ret = contact.getAttributes(field, index);
		} catch (IllegalArgumentException e) {
		} catch (IndexOutOfBoundsException e) {
		} catch (UnsupportedFieldException e) {
		}

		return ret;
	}

	/**
	 * @see IDataConnector#addEntry(TSyncItem)
	 */
	@Override
	public TSyncId addEntry(TSyncItem a_SyncItem) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.LOG_TAG, TAG + "addEntry()");
		}

		try {
			// A null id and false mean create. setPimItem writes ClientId and AccountId back into
			// a_SyncItem, and the new TSyncId is built from them. A SyncException passes through
			// unchanged; any other failure becomes code 9.
			long hashCode = setPimItem(a_SyncItem, null, false);
			TSyncId id =  new TSyncId(a_SyncItem.ClientId, a_SyncItem.ServerId, hashCode, false, true);
			id.setAccountId(a_SyncItem.AccountId);
			return id;
		} catch (SyncException e) {
			Log.e(CoreConfig.LOG_TAG, TAG + "addEntry: exception", e);
			
			if (CoreConfig.DEBUG) {
				// Turns the raw bytes into a string with the platform default charset, for the log
				// only.
				Log.d(CoreConfig.LOG_TAG, TAG + "problem adding item " + new String(a_SyncItem.Data));
			}
			throw e;
		}  catch (Exception e) {
            Log.e(CoreConfig.LOG_TAG, "addEntry ", e);

            if (CoreConfig.DEBUG) {
                if (a_SyncItem != null && a_SyncItem.Data != null) {
                    Log.d(CoreConfig.LOG_TAG, TAG + "problem adding item " + new String(a_SyncItem.Data));
                } else {
                    Log.d(CoreConfig.LOG_TAG, TAG + "problem adding item a_SyncItem.Data == null");
                }
            }

            throw new SyncException(9);
		}
	}

	/**
	 * @see IDataConnector#replaceEntry(TSyncId, TSyncItem)
	 */
	@Override
	public long replaceEntry(TSyncId a_SyncId, TSyncItem a_SyncItem) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.LOG_TAG, TAG + "replaceEntry() ");
		}

		try {
			// Updates the existing item in place; the new hash code is stored on the id when one
			// is given, so the next change check compares against it.
			long hashCode = setPimItem(a_SyncItem, a_SyncId, true);
			if (a_SyncId != null) {
				a_SyncId.setHashcode(hashCode);
			}
			return hashCode;
		} catch (SyncException e) {
			throw e;
		} catch (Exception e) {
			Log.e(CoreConfig.LOG_TAG, TAG + "problem replacing item " +  new String(a_SyncItem.Data), e);
			throw new SyncException(9);
		}
	}

	/**
	 * @see IDataConnector#deleteEntry(java.lang.String)
	 */
	@Override
	public void deleteEntry(String a_guid) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.LOG_TAG, TAG + "deleteEntry() - Id = " + a_guid);
		}
		// The same guid deletes the item from the list and then from the additional store.
		_pimList.delete(a_guid);

		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.delete(a_guid);
		}
	}

	protected PIMItem getPimItem(TSyncId a_Id, boolean getImage) {
		// Reads the stored item, limited to the encoder's field set; getImage is passed through to
		// the list.
		return _pimList.getItem(a_Id, getImage, _pimObjectEncoder.getFields());
	}

	protected PIMItem getPimItem(TSyncItem a_Item, TSyncId a_Id) throws SyncException {
		PIMItem pimItem = null;
		// Builds a new item from incoming data without committing it. Data from the additional
		// store is loaded first, so decoded values overwrite it.
		pimItem = createItem();

		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.load(pimItem, _pimObjectEncoder.getFields(), null, false);
		}
		_pimObjectEncoder.decode(false, a_Item.Data, pimItem, a_Item.UnsupportedFields);

		a_Item.Display = getDisplayName(pimItem);

		return pimItem;
	}

	/**
	 * @see IDataConnector#moveEntry(TSyncId, TSyncId)
	 */
	@Override
	public void moveEntry(TSyncId id, TSyncId newId) throws SyncException {
		return ;
	}

	/**
	 * @see IDataConnector#hasMoreData()
	 */
	@Override
	public boolean hasMoreData() {
		return false;
	}

	/**
	 * @see IDataConnector#getParameters()
	 */
	@Override
	public String getParameters() {
		// Example: useSyncAdapter and noServerMapping both true give
		// "?delete-on-export=true&server-mapping=false&mapping=false". With neither, the result is
		// null, not an empty string.
		String params = null;
		if (_parameters != null) {
			List<String> paramsList = new ArrayList<String>();
			
			if (_parameters.useSyncAdapter) {
				paramsList.add("delete-on-export=true");
			}
			
			if (_parameters.noServerMapping) {
				paramsList.add("server-mapping=false");
				paramsList.add("mapping=false");
			}
			
			if (paramsList.size() > 0) {
				params = "?" + TextUtils.join("&", paramsList);
			}
		}
		
		return params;
	}
	@Override
	public String getLocalName() {
		return _clientDbName;
	}

	/**
	 * @see IDataConnector#getFilterRecord()
	 */
	@Override
	public String getFilterRecord() {
		// Null when no filter record is configured.
		return _filterRecord!=null?_filterRecord.getFilterRecord():null;
	}

	/**
	 * @see IDataConnector#getFilterFields()
	 */
	@Override
	public TProperty[] getFilterFields() {
		return null;
	}

	/**
	 * @see IDataConnector#itemStatus(TSyncId, String, int)
	 */
	@Override
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_Status) {
	}

	/**
	 * @see IDataConnector#open(int)
	 */
	@Override
	public boolean open(int a_fieldLevel) throws SyncException {
		// Sets up the encoder and loads the fields on every call, then counts the list. It returns
		// true only when refreshIfEmpty is set and the list is empty: a count of 0 gives true, a
		// count of 3 gives false. A PIM failure while counting becomes SyncException(5).
		boolean result = false;

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, TAG + "open()");
		}

		initEncoder();

		BFields fields = _pimObjectEncoder.getFields();
		if (fields != null) {
			fields.load();
			if (fields.isLoadSuccessfully() == false) {
				_sendDevInf = true;
			}
		}

		int count = 0;
		try {
			count = _pimList.count();
		} catch (PIMException e) {
			Log.e(CoreConfig.LOG_TAG, TAG + "open: PIM exception", e);
			throw new SyncException(5);
		}

		if (_parameters != null && _parameters.refreshIfEmpty && count == 0) {
			result = true;

			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "/open() return true");
			}
		} 
		else {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "/open() return false");
			}
		}

		return result;
	}

	@Override
	public boolean sendDevInf() {
		return _sendDevInf;
	}


	/**
	 * Builds one property per field name, in the table's order, each carrying its TYPE attributes.
	 * The content type and version come from the configured encoding, and three flags are copied
	 * from the connector capabilities. Returns null when the encoder has no fields or no field
	 * names.
	 */
	public TSyncCapabilities getSyncCapabilities() {
		TSyncCapabilities capabilities = null;

		initEncoder();

		BFields fields = _pimObjectEncoder.getFields();
		if (fields != null) {
			String[] fieldNames = fields.getFieldsList();

			if (fieldNames != null && fieldNames.length > 0) {
				capabilities = new TSyncCapabilities();

				List<TProperty> supportedFields = new ArrayList<TProperty>();

				capabilities.ContentType = _encodingContentType;
				capabilities.Version = _encodingVersion;
				capabilities.FieldLevel = getCapabilities().FieldLevel;
				capabilities.SupportStreamHash = getCapabilities().SupportStreamHash;
				capabilities.SupportSyncAccount = getCapabilities().SupportSyncAccount;

				int nFields = fieldNames.length;
				for (int i = 0 ; i < nFields ; i++) {
					supportedFields.add(getFieldProperty(fields, fieldNames[i]));
				}

				if (supportedFields.size() > 0) {
					capabilities.Properties = new TProperty[supportedFields.size()];
					supportedFields.toArray(capabilities.Properties);
				}
			}
		}


		return capabilities;
	}

	protected TProperty getFieldProperty(BFields fields, String fieldName) {
		TProperty fieldProperty = new TProperty();
		fieldProperty.Name = fieldName;

		String[] attributesList = fields.getAttributesList(fieldName);
		if (attributesList != null && attributesList.length > 0) {
			// All of a field's attributes go into one TYPE parameter; a field with no attributes
			// is advertised by name only.
			fieldProperty.PropParams = new TPropParam[1];
			fieldProperty.PropParams[0] = new TPropParam();
			fieldProperty.PropParams[0].name = TYPE;
			fieldProperty.PropParams[0].values = attributesList;
		}
		return fieldProperty;
	}

	/**
	 * @see IDataConnector#setDataStore(TDataStore)
	 */
	@Override
	public void setDataStore(TDataStore a_dataStore) {
		// Replaces the locally supported set with the remote one. resetSupported clears it, then
		// each named property is marked; a compound property with values marks components under
		// its suffix (for example "X-COMPOUND-N" gives "N"). Only the first capabilities entry and
		// only non-empty TYPE values are read, and save persists the result. If the capabilities
		// are missing, nothing is reset or saved.
		initEncoder();

		BFields fields = _pimObjectEncoder.getFields();
		if (fields != null && a_dataStore != null && a_dataStore.SyncCapabilities != null && a_dataStore.SyncCapabilities.length > 0 && a_dataStore.SyncCapabilities[0].Properties != null) {
			fields.resetSupported();
			for(int i = 0; i < a_dataStore.SyncCapabilities[0].Properties.length; i++) {
				if (a_dataStore.SyncCapabilities[0].Properties[i] != null && a_dataStore.SyncCapabilities[0].Properties[i].Name != null) {
					if (a_dataStore.SyncCapabilities[0].Properties[i].Name.startsWith(COMPOUND)) {		// si c'est un composant
						if (a_dataStore.SyncCapabilities[0].Properties[i].ValEnums != null && a_dataStore.SyncCapabilities[0].Properties[i].ValEnums.length > 0) {	//si ca liste les composants
							fields.setSupportedComponents(a_dataStore.SyncCapabilities[0].Properties[i].Name.substring(COMPOUND.length()), a_dataStore.SyncCapabilities[0].Properties[i].ValEnums);
						}
					} else {
						fields.setSupportedField(a_dataStore.SyncCapabilities[0].Properties[i].Name);

						if (a_dataStore.SyncCapabilities[0].Properties[i].PropParams != null) {
							for(int j = 0; j < a_dataStore.SyncCapabilities[0].Properties[i].PropParams.length; j++) {
								if (a_dataStore.SyncCapabilities[0].Properties[i].PropParams[j] != null && TYPE.equals(a_dataStore.SyncCapabilities[0].Properties[i].PropParams[j].name)) {
									if (a_dataStore.SyncCapabilities[0].Properties[i].PropParams[j].values != null && a_dataStore.SyncCapabilities[0].Properties[i].PropParams[j].values.length > 0) {
										fields.setSupportedAttributes(a_dataStore.SyncCapabilities[0].Properties[i].Name, a_dataStore.SyncCapabilities[0].Properties[i].PropParams[j].values);
									}
								}
							}
						}
					}
				}
			}

			fields.save();
		}
	}

	/**
	 * Item being read by getEntry(), cleared once it has been encoded.
	 */
	protected PIMItem _currentPimItem;

	/**
	 * @see IDataConnector#getEntry(TSyncId, int, boolean)
	 */
	@Override
	public TSyncItem getEntry(TSyncId a_Id, int a_fieldLevel, boolean a_bSWC) throws SyncException {
		TSyncItem a_SyncItem = new TSyncItem();

		if(LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, TAG + "getEntry()");
		}

		// An item attached to the id's parameters by the enumeration is used directly, and the
		// parameters are cleared so that it is not reused. Otherwise the item is read from the
		// list with its image; a missing item gives SyncException(11) carrying the id.
		if (_currentPimItem == null) {
			if (a_Id.getParameters() != null) {
				_currentPimItem = (PIMItem) a_Id.getParameters();
				a_Id.setParameters(null);
			} else {
				_currentPimItem = getPimItem(a_Id, true);
			}
			if (_currentPimItem == null) {
				throw new SyncException(11, "", a_Id.getId());
			}

			if (_ListIAdditionalPIM != null) {
				// The additional store adds its data to the item and may also fill the outgoing
				// a_SyncItem; the id's sending-results flag is passed along.
				_ListIAdditionalPIM.load(_currentPimItem, _pimObjectEncoder.getFields(), a_SyncItem, a_Id.isSendingResults());
			}
		}



		try {
			a_SyncItem.EncodingType = _encodingContentType;
			// The version is the configured one, as the data store and capabilities announce it.
			a_SyncItem.EncodingVersion = _encodingVersion;
			a_SyncItem.ClientId = a_Id.getId();
			a_SyncItem.Display = getDisplayName(_currentPimItem);

			// The timestamps only feed the debug timing logs.
			long t = System.currentTimeMillis();
			a_SyncItem.Data = _pimObjectEncoder.encode(_currentPimItem);
			long t1 = System.currentTimeMillis();
			if(LOCAL_DEBUG) {
				Log.d(CoreConfig.LOG_TAG, "loadSync - encoding - due = " +  (t1 - t)); 
			}

			// During a slow sync, only ids with no hash code yet get one, computed with paranoid
			// false; writes in setPimItem use true.
			if (mSlowSync && a_Id.getHashcode() == 0) {
				a_Id.setHashcode(getHashCode(_currentPimItem, false));
				t = System.currentTimeMillis();
				if(LOCAL_DEBUG) {
					Log.d(CoreConfig.LOG_TAG, "loadSync - hashcode - due = " +  (t - t1));
				}
			}

		} catch (SyncException e) {
			Log.e(CoreConfig.LOG_TAG, "", e);

			throw e;
		} catch (Exception e) {
			Log.e(CoreConfig.LOG_TAG, "", e);

			throw new SyncException(12);
		} finally {
			// Always cleared, even on failure, so each call starts with a fresh item.
			_currentPimItem = null;
		}

		return a_SyncItem;
	}

	/**
	 * Creates a new item or loads the existing one, loads the additional store, decodes the data
	 * (a_update tells the encoder it is updating) and commits with the item's field level, then
	 * computes a hash code. Errors raised by decode propagate unchanged. Commit failures are
	 * mapped: OutOfMemoryError gives 18 with a message, PIMException with reason 9 gives 21, and
	 * everything else gives 14.
	 */
	protected long setPimItem(TSyncItem a_Item, TSyncId a_Id, boolean a_update) throws SyncException {
		PIMItem pimItem = null;
		long hashCode = 0;
		

			if (!a_update) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.LOG_TAG, TAG + "setPimItem() CREATE --> createItem()");
				}
				pimItem = createItem();
			} else {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.LOG_TAG, TAG + "setPimItem() UPDATE --> getItem()");
				}
				pimItem = getPimItem(a_Id, false);
			}

			if (pimItem == null) {
				Log.e(CoreConfig.LOG_TAG, TAG + "setPimItem() - Cannot obtain a PimItem");

				throw new SyncException(14);
			}

			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "setPimItem() - Item found");
			}

			if (_ListIAdditionalPIM != null) {
				_ListIAdditionalPIM.load(pimItem, _pimObjectEncoder.getFields(), null, false);
			}
			_pimObjectEncoder.decode(a_update, a_Item.Data, pimItem, a_Item.UnsupportedFields);
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.LOG_TAG, TAG + "item decoded");
			}
			
			try {
				pimItem.commit(_pimObjectEncoder.getFields(), a_Item.FieldLevel);
				// In batch mode, new items are saved to the additional list in batchModeOnSaveItems()
				if((false == _capabilities.UseBatchMode) || (a_update == true)) {
					if (_ListIAdditionalPIM != null) {
						try {
							_ListIAdditionalPIM.save(pimItem.getId(), _pimObjectEncoder.getFields(), a_update, null);
						} catch (Exception e) {
							Log.e(CoreConfig.LOG_TAG, "create contact", e);
						}
					}
				}
				a_Item.Display = getDisplayName(pimItem);
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.LOG_TAG, TAG + "item has been commited");
				}

			} catch (OutOfMemoryError e) {
				Log.e(CoreConfig.LOG_TAG, TAG + "setPimItem() - OutOfMemoryError reason = " + e.getMessage() + " , database is full", e);

				throw new SyncException(18, "the database " + _clientDbName + " is full.");
			} catch (PIMException e) {
				Log.e(CoreConfig.LOG_TAG, TAG + "setPimItem() - PIMException reason = " + e.getReason() + ", msg = " + e.getMessage(), e);

				if (e.getReason() == 9) {
					throw new SyncException(21);
				}

				throw new SyncException(14);
			} catch (Exception e) {
				Log.e(CoreConfig.LOG_TAG, TAG + "setPimItem() - Exception msg = " + e.getMessage(), e);
				throw new SyncException(14);
			}


			// Only a committed new item has an id and account, and addEntry reads both back from
			// a_Item.
			if (a_update == false) {
				a_Item.ClientId = pimItem.getId();
				a_Item.AccountId = pimItem.getAccountId();
			}

			if (pimItem != null) {
				hashCode = getHashCode(pimItem, true);
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.LOG_TAG, TAG + "setPimItem() - Id = " + a_Item.ClientId + ", Hash code = " + hashCode);
				}
			}




		return hashCode;
	}

	/**
	 * Returns a new, uncommitted item for decoding; null makes setPimItem throw SyncException(14).
	 */
	protected abstract PIMItem createItem();

	/**
	 * Result is copied into TSyncItem.Display on every read and write.
	 */
	protected abstract String getDisplayName(PIMItem item);

	/**
	 * Must set _pimObjectEncoder. It is called by open, getSyncCapabilities and setDataStore, so
	 * it may run many times.
	 */
	protected abstract void initEncoder();

	protected abstract String getExtendedFieldValue(PIMItem pim, int extendedField);

	/**
	 * paranoid is true after writes and false when slow-sync reads fill in missing hashes.
	 */
	protected abstract long getHashCode(PIMItem item, boolean paranoid) throws SyncException;

	@Override
	public void initConnector(Context a_context, int a_DbId, Map<String, String> a_xmlStrParam, Map<String, Object> a_Params) throws IOException {
		// Both maps must be non-null, since get is called on them without a check. An empty or
		// missing DbName keeps the current _clientDbName.
		_context = a_context;
		_DbId = a_DbId;
		_xmlStrParam = a_xmlStrParam;

		String dbName = a_xmlStrParam.get("DbName");
		if (TextUtils.isEmpty(dbName) == false) {
			_clientDbName = dbName;
		}
		

		// The additional-store factory is read from the "PF" key; the store it creates is
		// initialised with the context before use.
		IListAdditionalPIMFactory factory = (IListAdditionalPIMFactory) a_Params.get("PF");

		if (factory != null) {
			_ListIAdditionalPIM = factory.create();
			if (_ListIAdditionalPIM != null) {
				_ListIAdditionalPIM.init(a_context);
			}
		}
	}

	@Override
	public void batchModeOnSaveItems(List<TBatchCmd> a_batchCmdList, Map<TSyncItem, TSyncId> mapItemSync) {
		// Saves each batch command's new item to the additional store together with its virtual
		// id, then ends the store's batch. Any failure stops the remaining saves, skips
		// batchModeEnd and is only logged.
		if (_ListIAdditionalPIM != null && a_batchCmdList != null) {
			try {
				BFields fields = _pimObjectEncoder.getFields();
				for (TBatchCmd batchCmd : a_batchCmdList) {
					_ListIAdditionalPIM.save(batchCmd.SyncId._id, fields, false, batchCmd.VirtualId);
				}

				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.LOG_TAG, "batchModeOnSaveNewItems: save done, now calling batchModeEndAdd.");
				}
				_ListIAdditionalPIM.batchModeEnd();
			} catch (Exception e) {
				Log.e(CoreConfig.LOG_TAG, "batchModeOnSaveNewItems: _ListIAdditionalPIM.save() failed.", e);
			}
		}
	}

	protected abstract PIMItem convertItemAfterDecode(int field, PIMItem item) throws SyncException;

	@Override
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> a_batchCmdList, Map<TSyncItem, TSyncId> mapItemSync) {
		_pimList.batchModeUpdateItemsHashcode(a_batchCmdList, mapItemSync);
	}

	@Override
	public void batchModeStart(List<String> a_listIdsForBatchMode) {
		// The list batch starts first. If the additional store fails to start, this is only logged
		// and the list batch goes on.
		_pimList.batchModeStart(a_listIdsForBatchMode);

		if (_ListIAdditionalPIM != null) {
			try {
				_ListIAdditionalPIM.batchModeStart(a_listIdsForBatchMode, _pimObjectEncoder.getFields());
			} catch (Exception e) {
				Log.e(CoreConfig.LOG_TAG, "batchModeStart: _ListIAdditionalPIM.batchModeStart() failed.", e);
			}
		}
	}

	@Override
	public IBatchModeCollector.BatchModeResult batchModeEnd() {
		// Ends only the list's batch; the additional store's batch is ended in
		// batchModeOnSaveItems.
		return _pimList.batchModeEnd();
	}

	public IBatchModeCollector getBatchModeCollector() {
		// Returns null after terminate has dropped the list.
		return _pimList != null ? _pimList.getBatchModeCollector() : null;
	}

}
