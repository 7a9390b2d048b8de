/*
 * Keeps one extra contact field, id 1411 and named "X-PHOTO-HASH", which is a photo hash string
 * stored in the additional-field table together with the data version of the contact's photo row.
 * init must run first, since it sets the context, the batch collector and both caches.
 * batchModeStart then fills the caches with photo versions and stored rows for the batch's ids,
 * and load compares the two versions to decide whether the stored hash still holds. save and
 * itemStatus queue inserts, updates or deletes of the row, and batchModeEnd commits them.
 * mPhotoHashCode carries the current item's hash between load, getString, setString and save.
 */
package com.vallevel.sync.client.pim;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.provider.TAdditionalField;
import com.vallevel.tools.database.BatchModeCollector;
import com.vallevel.tools.database.SelectInIterator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPhotoHash implements IAdditionalPIM {

	/**
	 * Takes its value from BPimConnector's flag when the class loads, and gates the verbose Log.d
	 * calls.
	 */
	private static boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	private static final String TAG = "SYNC - ContactPhotoHash - ";
	/**
	 * Hash for the item being processed; null or empty means the field is absent, which
	 * getFilledFields and countValues both test.
	 */
	private String mPhotoHashCode;
	/** Application context **/
	private Context mContext;
	/** Processes database operations by batches **/
	private IBatchModeCollector _batchModeCollector;
	/** Contains cache data coming from Additional Field table for each contact **/
	private Map<String, TAdditionalField> _mapOfContactsAdditionalField;
	/**
	 * Contains cache data about raw contact photo version of each contact
	 * stored into content provider table
	 **/
	private Map<String, Integer> _mapOfPhotoDataVersions;

	// //////////////////
	// IAdditionalPim //
	// //////////////////

	@Override
	public void configure(Map<String, String> map) {
	}

	@Override
	public int getType() {
		// The same number as the only field id this class handles.
		return 1411;
	}

	@Override
	public boolean equals(Object o) {
		return false;
	}

	@Override
	public void init(Context a_Context) {
		mContext = a_Context;
		_batchModeCollector = new BatchModeCollector(mContext, TAdditionalField.getAuthority());
		_mapOfContactsAdditionalField = new HashMap<String, TAdditionalField>();
		_mapOfPhotoDataVersions = new HashMap<String, Integer>();
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public int supportedFieldsCount() {
		return 1;
	}

	@Override
	public boolean isSupported(int a_FieldId, int iFieldMode) {
		// Only field 1411 counts; the mode argument is not used.
		boolean bRet = (a_FieldId == 1411);
		return bRet;
	}

	@Override
	public void getFields(BFields a_Fields) {
		a_Fields.addExtendedField(1411, "X-PHOTO-HASH");
	}

	@Override
	public int getFilledFields(int[] a_FilledFields, int a_Offset) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "getFilledFields mPhotoHashCode: " + mPhotoHashCode);

		if (!TextUtils.isEmpty(mPhotoHashCode)) {
			a_FilledFields[a_Offset] = 1411;
			++a_Offset;
		}
		return a_Offset;
	}

	@Override
	public int countValues(int a_FieldId) {
		// Returns 1 only for field 1411 with a non-empty hash, and 0 otherwise.
		int iRet = 0;
		if (a_FieldId == 1411 && !TextUtils.isEmpty(mPhotoHashCode)) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "countValues return 1 mPhotoHashCode:" + mPhotoHashCode);
			iRet = 1;
		} else {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "countValues return 0");
		}
		return iRet;
	}

	@Override
	public void load(PIMItem a_PimItem, IFields a_Fields, TSyncItem a_SyncItem, boolean a_IsGetCommand) {
		// Cleared first so that a new or invalid item never reports a hash left over from the
		// previous item.
		mPhotoHashCode = null;
		if (TextUtils.isEmpty(a_PimItem.getId()) || a_PimItem.getId().equals("-1")) {
			if (CoreConfig.DEBUG) {
				Log.i(CoreConfig.logTag, TAG + "load invalid id, surely a new contact to be inserted");
			}
		} else {
			boolean photoHashSupported = a_Fields.isSupported(1411, 0);
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "PhotoHashSupported: " + photoHashSupported);
			
			if (photoHashSupported) {
				// Reads only the cache from batchModeStart or loadContactData; -1 means no photo
				// version is known for this id.
				int iRawContactPhotoVersion = getRawContactPhotoVersion(a_PimItem.getId());
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG + "load iRawContactPhotoVersion " + iRawContactPhotoVersion);
				int iDataVersion = -1;

				// Comes from the cache, or from one provider query on a miss; with no stored row
				// the stored version stays -1.
				TAdditionalField aAdditionalField = getContactAdditionalField(a_PimItem.getId());
				if (aAdditionalField != null) {
					iDataVersion = aAdditionalField.version;
					mPhotoHashCode = aAdditionalField.hashcode;
				}
				// There is no photo now but a hash was stored, so a stored row with a real version
				// is queued for deletion, which also clears mPhotoHashCode.
				if (iRawContactPhotoVersion == -1 && !TextUtils.isEmpty(mPhotoHashCode)) {
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "load the photo has been removed");
					if (iDataVersion != -1) {
						removeContactPhotoHash(a_PimItem.getId());
					}
				}

				// Equal versions mean the photo is unchanged since the hash was recorded. For
				// example, a photo version of 7 against a stored 7 keeps the hash, and with no
				// photo and no row both are -1, so nothing is sent.
				if (iRawContactPhotoVersion == iDataVersion) {
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "load mode PhotoHash same photo version");
					
					if (!TextUtils.isEmpty(mPhotoHashCode)) {
						// A GET reply drops the hash from the outgoing item; otherwise the hash is
						// kept and value 0 of field 110 is removed instead, and the sync item is
						// marked FieldLevel.
						if (a_IsGetCommand) {
							if (LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG + "load sending result to a GET command, so remove field X-PHOTO-HASH");
							mPhotoHashCode = null;
						} else {
							if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "load remove field Contact.PHOTO");
							a_PimItem.removeValue(110, 0);
							if (a_SyncItem != null) {
								a_SyncItem.FieldLevel = true;
							}
						}
					} else {
						if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "load same photo version mPhotoHashCode:" + mPhotoHashCode);
					}
				} else {
					if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "load mode PhotoHash photo version is different");
					// Photo has been modified
					if (iDataVersion != -1) {
						removeContactPhotoHash(a_PimItem.getId());
					}
				}
			}
		}
	}

	@Override
	public void loadContactData(PIMItem pimItem, Cursor cursor) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "loadContactData");

		if (cursor != null && cursor.moveToFirst()) {
			int photoId;
			do {
				if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(Data.MIMETYPE)))) {
					photoId = cursor.getInt(cursor.getColumnIndex(Data.DATA_VERSION));

					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "loadContactData: photoId found in Contacts data=" + photoId);

					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "loadContactData set in _mapOfPhotoDataVersions id " + pimItem.getId() + " photoId:" + photoId);

					_mapOfPhotoDataVersions.put(pimItem.getId(), photoId);
					return;
				}
			} while (cursor.moveToNext());
		}
	}

	@Override
	public void saveContactData(PIMItem pimItem, Cursor cursor, int rawContactId) {
		/** nothing to do here **/
	}

	@Override
	public void save(java.lang.String id, IFields a_Fields, boolean bEvent, java.lang.String tmpExtraId) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "save ");

		if (TextUtils.isEmpty(id) || id.equals("-1")) {
			if (CoreConfig.DEBUG) {
				Log.e(CoreConfig.logTag, TAG + "save invalid id");
			}
		} else {
			boolean photoHashSupported = a_Fields.isSupported(1411, 0);
			if (photoHashSupported) {
				if (!TextUtils.isEmpty(mPhotoHashCode)) {
					int iRawContactPhotoVersion = getRawContactPhotoVersion(id);
					setContactPhotoVersionHashCode(id, mPhotoHashCode, iRawContactPhotoVersion);
				} else {
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, TAG + "save no PhotoHash");
					removeContactPhotoHash(id);
				}
			} else {
				if (CoreConfig.DEBUG)
					Log.d(CoreConfig.logTag, TAG + "save mode PhotoHash NOT Supported");
			}
		}
	}

	@Override
	public void delete(java.lang.String id) {
		// Queues the row delete and clears the in-memory hash.
		removeContactPhotoHash(id);
	}

	@Override
	public String[] getStringArray(int a_FieldId, int a_AttrIndex) {
		String[] aRet = null;
		return aRet;
	}

	@Override
	public void setStringArray(int a_FieldId, int a_OptOut, int iType, String[] a_Value) {
	}

	@Override
	public int getFieldDataType(int a_FieldId) {
		int iRet = -1;
		if (a_FieldId == 1411) {
			iRet = 4;
		}
		return iRet;
	}

	@Override
	public int getAttributes(int a_FieldId, int a_Index) {
		int iRet = -1;
		if (a_FieldId == 1411) {
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int stringArraySize(int a_FieldId) {
		int iRet = -1;
		return iRet;
	}

	@Override
	public boolean isCompound(int a_FieldId) {
		boolean bRet = false;
		return bRet;
	}

	@Override
	public long getDate(int a_FieldId, int a_AttrIndex) {
		return 0;
	}

	@Override
	public void setDate(int a_FieldId, int a_AttrId, int a_Type, long a_Value) {
	}

	@Override
	public void addBinary(int a_FieldId, int a_AttrId, byte[] a_Buffer, int a_Len, int a_AttrIndex) {
	}

	@Override
	public String getString(int a_FieldId, int a_AttrIndex) {
		String aRet = null;
		if (a_FieldId == 1411) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "getString mPhotoHashCode " + mPhotoHashCode);
			aRet = mPhotoHashCode;
		}
		return aRet;
	}

	@Override
	public void setString(int a_FieldId, int a_AttrId, int a_AttrIndex, String a_Value) {
		if (a_FieldId == 1411) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "setString mPhotoHashCode " + a_Value);
			mPhotoHashCode = a_Value;
		}
	}

	@Override
	public void setPimItem(PIMItem pimItem) {
		// Only the hash is reset; the item itself is not kept.
		mPhotoHashCode = null;
	}

	/**
	 * Builds a row holding the hash and version, and queues it as an insert when the contact id is
	 * missing from the additional-field cache and as an update otherwise. It only queues the
	 * operation, so nothing reaches the provider before batchModeEnd commits.
	 */
	private void setContactPhotoVersionHashCode(String a_ContactId, String a_HashCode, int a_Version) {
		if (TextUtils.isEmpty(a_ContactId) || mContext == null) {
			if (CoreConfig.DEBUG){
				Log.d(CoreConfig.logTag, TAG + "setContactPhotoVersionHashCode invalid parameter");
			}
		}

		boolean bIsNew = false;
		TAdditionalField aAdditionalField = new TAdditionalField();
		// An empty hash leaves the row's hashcode unset; the version is assigned in both cases.
		if (!TextUtils.isEmpty(a_HashCode)) {
			aAdditionalField.hashcode = a_HashCode;
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "setContactPhotoVersionHashCode a_HashCode " + a_HashCode);
		}

		aAdditionalField.version = a_Version;
		bIsNew = !_mapOfContactsAdditionalField.containsKey(a_ContactId);
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "setContactPhotoVersionHashCode a_Version " + a_Version + " update a_ContactId " + a_ContactId + " bIsNew " + bIsNew);

		ContentProviderOperation aOperation = TAdditionalField.batchInsertOrUpdate(2, a_ContactId, aAdditionalField, bIsNew);
		if (bIsNew) {
			_batchModeCollector.addInsert(aOperation);
		} else {
			_batchModeCollector.addUpdate(aOperation);
		}
	}

	/**
	 * Only non-null results are cached, so an id with no row is queried again on each call.
	 */
	private TAdditionalField getContactAdditionalField(String a_RawContactId) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "getContactAdditionalField a_RawContactId " + a_RawContactId);

		TAdditionalField aAdditionalField = null;
		if (_mapOfContactsAdditionalField.containsKey(a_RawContactId)) {
			aAdditionalField = _mapOfContactsAdditionalField.get(a_RawContactId);
		} else {
			aAdditionalField = TAdditionalField.getFirstFieldById(mContext, 2, a_RawContactId);
			if (aAdditionalField != null) {
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG + "getContactAdditionalField set in _mapOfContactsAdditionalField " + aAdditionalField.itemId + " hascode: "
							+ aAdditionalField.hashcode);
				_mapOfContactsAdditionalField.put(a_RawContactId, aAdditionalField);
			}
		}
		return aAdditionalField;
	}
	
	/**
	 * Retrieve raw contact photo version for a given contact
	 * 
	 * @param contactId the contact id
	 * @return the raw contact photo version
	 */
	private int getRawContactPhotoVersion(String contactId) {
		// -1 is returned whenever the id is not in the cache, the same value load uses for a
		// missing stored row.
		int iRetValue = -1;
		if (_mapOfPhotoDataVersions.containsKey(contactId)) {
			Integer nData = _mapOfPhotoDataVersions.get(contactId);
			iRetValue = nData;
		}
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "getRawContactPhotoVersion contactId :" + contactId + " retValue " + iRetValue);

		return iRetValue;
	}

	private void removeContactPhotoHash(String a_ContactId) {
		// The hash is cleared before anything else, so a caller that goes on to read
		// mPhotoHashCode sees no hash.
		mPhotoHashCode = null;
		if (TextUtils.isEmpty(a_ContactId) || mContext == null) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, TAG + "removeContactPhotoHash invalid parameter");
			}
		}

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "removeContactPhotoHash a_ContactId " + a_ContactId);

		// Only queued; the delete takes effect when batchModeEnd commits.
		_batchModeCollector.addDelete(TAdditionalField.batchDelete(2, a_ContactId));
	}

	@Override
	public void itemStatus(TSyncId a_SyncId, int a_Code) {
		if (a_SyncId == null) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, TAG + "itemStatus invalid parameter");
			}
		} else {
			// States 3 and 5 delete the row. Any other state records the sync id's stream hash
			// with the cached photo version, except when the hash is empty or the code is 611.
			if (a_SyncId._state != 3 && a_SyncId._state != 5){
				if (!TextUtils.isEmpty(a_SyncId.getStreamHashCode()) && a_Code != 611) {
					setContactPhotoVersionHashCode(a_SyncId._id, a_SyncId.getStreamHashCode(), getRawContactPhotoVersion(a_SyncId._id));
				}
			} else {
				removeContactPhotoHash(a_SyncId._id);
			}
		}
	}

	@Override
	public void batchModeStart(List<String> a_Ids, IFields a_Fields) {
		// The preloads run only when field 1411 is supported and the id list is non-empty;
		// otherwise the caches keep their earlier contents.
		boolean photoHashSupported = a_Fields.isSupported(1411, 0);
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "batchModeStart bPhotoHashSupported " + photoHashSupported);

		if (photoHashSupported) {
			if (a_Ids.size() > 0) {
	            preloadContactsPhotoVersion(a_Ids);
	            preloadContactsAdditionalField(a_Ids);
			}
		}
	}

	@Override
	public void batchModeEnd() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "batchModeEnd ");

		// After committing, a new collector is created so that operations already committed are
		// not queued again in the next batch.
		_batchModeCollector.commit();
		_batchModeCollector = new BatchModeCollector(mContext, TAdditionalField.getAuthority());
	}

	/**
	 * Load raw contacts photo version informations
	 * @param contactIdList filter on contacts ids
	 */
	private void preloadContactsPhotoVersion(List<String> contactIdList) {
		// Load contacts raw data table
		String selectionClause = Data.MIMETYPE + "=?" + " AND " + Data.RAW_CONTACT_ID + " IN ";
		// The single argument binds the MIME type placeholder; the ids and their count go to
		// SelectInIterator together with the clause ending in IN.
		String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
		String[] projection = { Data.RAW_CONTACT_ID, Data.PHOTO_ID, Data.DATA_VERSION };
		
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "preloadContactsPhotoVersion ");

		// The photo version cache is rebuilt on every batch start, so each batch reads the current
		// versions of its own ids.
		_mapOfPhotoDataVersions = new HashMap<String, Integer>(contactIdList.size());
		SelectInIterator aIterator = new SelectInIterator(mContext, Data.CONTENT_URI, projection, selectionClause, selectionArgs, contactIdList.iterator(), contactIdList.size());

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "preloadContactsPhotoVersion new query");

		while (aIterator.hasNext()) {
			Cursor aCursor = aIterator.next();
			if (aCursor != null) {
				// Column 1 is PHOTO_ID, so a row with no positive photo id is skipped and the
				// contact then reads as version -1. Column 0 is the raw contact id used as the
				// key, and column 2 is the stored version.
				if (aCursor.getInt(1) > 0) {
					_mapOfPhotoDataVersions.put(aCursor.getString(0), aCursor.getInt(2));
				}
			}
		}
		aIterator.close();
	}

	/**
	 * Load Additionnal Field table informations.
	 * @param contactIdList filter on raw contacts ids
	 */
	private void preloadContactsAdditionalField(List<String> contactIdList) {
		Uri data = TAdditionalField.getContentUri();
		String selectionClause = TAdditionalField.getSelectionForItems();
		String[] selectionArgs = TAdditionalField.getDbIdArgs(2);
		String[] projection = TAdditionalField.getProjection();
		
		// Like the photo versions, this cache is rebuilt on every batch start, discarding
		// earlier entries.
		_mapOfContactsAdditionalField = new HashMap<String, TAdditionalField>(contactIdList.size());
		// The ids are iterated here in the same way as for the photo versions.
		SelectInIterator aIterator = new SelectInIterator(mContext, data, projection, selectionClause, selectionArgs, contactIdList.iterator(), contactIdList.size());
		
		while (aIterator.hasNext()) {
			Cursor aCursor = aIterator.next();
			TAdditionalField aAdditionalField;
			if (aCursor != null) {
				aAdditionalField = TAdditionalField.fromCursor(aCursor);
				// Keyed by the row's own itemId, which is the key getContactAdditionalField and
				// setContactPhotoVersionHashCode look up.
				_mapOfContactsAdditionalField.put(aAdditionalField.itemId, aAdditionalField);
			}
		}
		aIterator.close();
	}

}
