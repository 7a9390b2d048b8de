/*
 * Reads and writes the user directory content provider's User, DeviceAgents and Storage tables
 * through the Context's ContentResolver. Rows are mapped by fixed column position into
 * UserDirectoryInfos, UserDirectoryDeviceAgent and UserStorage objects. Writes use
 * update-or-insert: the User row is found by its _id, and device agents are matched by deviceid
 * plus appid. Each method stands alone and needs no call order. The only shared state is the
 * static debug flag, and each opened cursor is closed in a finally block.
 */
package com.vallevel.tools.userdirectory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.userdirectory.UserData;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.service.userdirectory.UserDirectoryManager$AuthenticationState;
import com.vallevel.service.userdirectory.UserDirectoryTables;
import com.vallevel.service.userdirectory.UserStorage;

import java.util.ArrayList;

/**
 * Holds only static helpers and nested enums. Its debug flag is CoreConfig.DEBUG ANDed with false,
 * so every if (debug) log below stays off whatever CoreConfig holds.
 */
public class UserDirectoryTools {

	/**
	 * debug enabled or not
	 */
	private static boolean	debug	= CoreConfig.DEBUG && false;
	
	/**
	 * Set user fields into the UserDirectory
	 * 
	 * @param	context			current context
	 * @param	fields			array of field names
	 * @param	values			array of field values
	 * @return					true is everything was ok, false otherwise.
	 */
	public static boolean setUserFields(Context context, String[] fields, String[] values){
		if (debug){
			Log.d(CoreConfig.logTag, "UserDirectoryTools - setFieldsUser");
		}
		
		// The checks stop at the first failure, so fields={"email"} with values={} is reported as
		// "no value", not as a length mismatch.
		if (context == null){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setFieldsUser - Error: context is null.");
			return false;
		}
		else if (fields.length == 0){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setFieldsUser - Error: no field.");
			return false;
		}
		else if (values.length == 0){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setFieldsUser - Error: no value.");
			return false;
		}
		else if (fields.length != values.length) {
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setFieldsUser - Error: 'fields' and 'values' parameters are not the same number of items.");
			return false;
		}
		
		ContentResolver	cr = context.getContentResolver();
		// Only the _id column of the first returned row is read, so the User table is handled as a
		// single row: it is updated in place if it exists and inserted otherwise.
		Cursor			cursor = cr.query(UserDirectoryTables.User.CONTENT_URI, new String[]{ "_id" }, null, null, "");
		
		try {
			// Pairs fields[i] with values[i]. A repeated field name keeps its last value, since
			// ContentValues.put replaces the earlier entry for that key.
			ContentValues	cv = new ContentValues(fields.length);
			int				i;
			
			for (i=0; i<fields.length; i++)
				cv.put(fields[i], values[i]);
			
			
			// A null or empty cursor turns the write into an insert, so the first call on an empty
			// table creates the user row and later calls update it.
			if (cursor != null && cursor.moveToFirst()){
				String id = cursor.getString(0);
				
				// Only the row whose _id was just read is updated. The count of updated rows is
				// not checked.
				cr.update(UserDirectoryTables.User.CONTENT_URI, cv, "_id=?", new String[]{ id });
			}
			else {
				cr.insert(UserDirectoryTables.User.CONTENT_URI, cv);
			}
		}
		catch(Exception e){
			// A failed update or insert is logged and the method returns false.
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setFieldsUser - an error occured: " + e);
			return false;
		}
		finally {
			// Runs on every path, including the early return from the catch, so the cursor opened
			// before the try is always released.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Retrieved DeviceAgents from UserDirectory.
	 * 
	 * @param	context			current context
	 * @return					list of DeviceAgents, null if the query found no entry.
	 */
	public static ArrayList<UserDirectoryDeviceAgent> getDeviceAgents(Context context){
		// foundAgents stays null until the loop completes, which sets up three outcomes. A null
		// cursor returns the empty deviceAgents list, a cursor with no rows returns null, and an
		// exception while reading returns the agents built so far.
		ArrayList<UserDirectoryDeviceAgent>	foundAgents = null;
		ArrayList<UserDirectoryDeviceAgent>	deviceAgents = new ArrayList<UserDirectoryDeviceAgent>();
		
		// A null projection requests every column, so the getters below depend on the provider's
		// column order. Columns 0 and 11 are not read into the agent.
		Cursor cursor = context.getContentResolver().query(UserDirectoryTables.DeviceAgents.CONTENT_URI, null, null, null, null);
		
		if (cursor != null){
			try {
				if (cursor.moveToFirst()){
					do {
						UserDirectoryDeviceAgent da = new UserDirectoryDeviceAgent();
						
						da.label = cursor.getString(1); // label
						da.deviceId = cursor.getString(2); // deviceid
						da.appId = cursor.getString(3); // appid
						da.deviceType = cursor.getString(4); // device type
						da.addressToken = cursor.getString(5); // AddressToken
						da.addressTokenStatus = cursor.getString(6); // AddressTokenStatus
						da.addressMsisdn = cursor.getString(7); // AddressMSISDN
						da.addressMsisdnStatus = cursor.getString(8); // AddressMSISDNStatus
						da.addressPreference = cursor.getString(9); // AddressPreferrence
						da.physicalDeviceUri = cursor.getString(10); // physicaldeviceuri
						
						// Columns 12 to 14 are filled only here. Agents from getDeviceAgent keep
						// the defaults for these fields.
						da.acknowledgementStatus = cursor.getInt(12); // AcknowledgementStatus
						da.deviceType = cursor.getString(4); // device type
						da.guardedAgentStart = cursor.getString(13); // GuardedAgentStart
						da.guardedAgentEnd = cursor.getString(14); // GuardedAgentEnd
						
						deviceAgents.add(da);
						
					} while (cursor.moveToNext());
					// Reached only after moveToNext returns false, so an exception in the loop
					// skips this assignment.
					foundAgents = deviceAgents;
				}
				else if (debug){
					// no data in the user directory
					Log.d(CoreConfig.logTag, "UserDirectoryTools - getStorage - no entry.");
				}
			}
			catch(Exception e){
				Log.e(CoreConfig.logTag, "UserDirectoryTools - getStorage - an error occured: " + e);
				// the entries read before the error are returned
				return deviceAgents;
			}
			finally {
				// Closes the cursor before either the normal return or the catch's return takes
				// effect.
				cursor.close();
			}
			return foundAgents;
		}
		
		return deviceAgents;
	}
	
	/**
	 * Retrieved DeviceAgent from UserDirectory.
	 * 
	 * @param	context			current context
	 * @param	deviceId		id of the device
	 * @param	appId			id of the application
	 * @return					DeviceAgent, null if not found.
	 */
	public static UserDirectoryDeviceAgent getDeviceAgent(Context context, String deviceId, String appId){
		// Both ids fill the selection arguments below. TextUtils.isEmpty rejects null and ""
		// alike.
		if (TextUtils.isEmpty(deviceId)){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getDeviceAgent - Error: no DeviceId.");
			return null;
		}
		else if (TextUtils.isEmpty(appId)){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getDeviceAgent - Error: no AppId.");
			return null;
		}
		
		UserDirectoryDeviceAgent deviceAgent = null;
		// Only the first matching row is mapped. If several rows share the deviceid and appid, the
		// others are ignored.
		Cursor cursor = context.getContentResolver().query(UserDirectoryTables.DeviceAgents.CONTENT_URI,
													null,
													"deviceid=? AND appid=?",
													new String[]{ deviceId, appId },
													"");
		
		if (cursor != null){
			try {
				// Columns 1 to 10 are read here, unlike getDeviceAgents, which also reads 12 to
				// 14.
				if (cursor.moveToFirst()){
					deviceAgent = new UserDirectoryDeviceAgent();
					
					deviceAgent.label = cursor.getString(1); // label
					deviceAgent.deviceId = cursor.getString(2); // deviceid
					deviceAgent.appId = cursor.getString(3); // appid
					deviceAgent.deviceType = cursor.getString(4); // device type
					deviceAgent.addressToken = cursor.getString(5); // AddressToken
					deviceAgent.addressTokenStatus = cursor.getString(6); // AddressTokenStatus
					deviceAgent.addressMsisdn = cursor.getString(7); // AddressMSISDN
					deviceAgent.addressMsisdnStatus = cursor.getString(8); // AddressMSISDNStatus
					deviceAgent.addressPreference = cursor.getString(9); // AddressPreferrence
					deviceAgent.physicalDeviceUri = cursor.getString(10); // physicaldeviceuri
				}
			}
			catch(Exception e){
				// The error is logged and swallowed. An agent created before the failure is still
				// returned, possibly partly filled.
				Log.e(CoreConfig.logTag, "UserDirectoryTools - getDeviceAgent - an error occured: " + e);
			}
			finally {
				cursor.close();
			}
		}
		
		return deviceAgent;
	}
	
	/**
	 * Extract the device agent id from the physical device uri.
	 * 
	 * @param	physicalDeviceUri	the physical device uri
	 * @return						the device agent id, null in case of an error.
	 */
	public static String extractDeviceAgentId(String physicalDeviceUri) {
		String deviceAgentId = null;
		
		if (physicalDeviceUri != null) {
			Uri deviceUri = Uri.parse(physicalDeviceUri);
			
			if (deviceUri != null) {
				deviceAgentId = deviceUri.getLastPathSegment();
				
				if (debug) Log.d(CoreConfig.logTag, "UserDirectoryTools - extractDeviceAgentId - device agent id=" + deviceAgentId);
			}
			else {
				Log.e(CoreConfig.logTag, "UserDirectoryTools - extractDeviceAgentId - device uri is null");
			}
		}
		else {
			Log.e(CoreConfig.logTag, "UserDirectoryTools - extractDeviceAgentId - physical device uri is null");
		}
		
		return deviceAgentId;
	}
	
	/**
	 * Retrieved DeviceAgent url from UserDirectory.
	 * 
	 * @param	context			current context
	 * @param	deviceId		id of the device
	 * @param	appId			id of the application
	 * @return					DeviceAgent url, null if not found.
	 */
	public static String getDeviceAgentUrl(Context context, String deviceId, String appId){
		if (TextUtils.isEmpty(deviceId)){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getDeviceAgentUrl - Error: no DeviceId.");
			return null;
		}
		else if (TextUtils.isEmpty(appId)){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getDeviceAgentUrl - Error: no AppId.");
			return null;
		}
		
		// Here the query runs inside the try, so an exception thrown by the query itself is caught
		// and null is returned.
		String			physicalDeviceUrl = null;
		Cursor			cursor = null;
		
		try {
			// The projection holds only physicaldeviceuri, so it becomes column 0 of the result.
			cursor = context.getContentResolver().query(UserDirectoryTables.DeviceAgents.CONTENT_URI,
														new String[]{ "physicaldeviceuri" },
														"deviceid=? AND appid=?",
														new String[]{ deviceId, appId },
														"");
			
			// Null comes back both when no row matches and when the stored uri column is null.
			if (cursor != null && cursor.moveToFirst()){
				physicalDeviceUrl = cursor.getString(0);
			}
		}
		catch(Exception e){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getDeviceAgentUrl - an error occured: " + e);
		}
		finally {
			if (cursor != null){
				cursor.close();
			}
		}
		
		return physicalDeviceUrl;
	}

	/**
	 * Get UserDirectory infos
	 */
	public static UserDirectoryInfos getUserInfos(Context context) {
		if (debug) {
			Log.d(CoreConfig.logTag, "UserDirectoryTools - getUserInfos");
		}

		if (context == null) {
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getUserInfos - Error: context is null.");
			return null;
		}

		// Created before the query. A null cursor or an empty table returns an object holding only
		// field defaults, and null comes back only for a null context.
		UserDirectoryInfos uduInfos = new UserDirectoryInfos();

		Cursor cursor = context.getContentResolver().query(
				UserDirectoryTables.User.CONTENT_URI, null, null, null, "");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Columns in the order of the users table (see UserDirectoryProvider).
					uduInfos.blacklisted = cursor.getInt(1) != 0;
					uduInfos.classOfService = cursor.getInt(2);
					uduInfos.featureType = cursor.getInt(3);
					uduInfos.syncStatus = cursor.getInt(4);
					uduInfos.userClassStatus = cursor.getInt(5);
					uduInfos.userStatus = cursor.getString(6);
					uduInfos.deviceKey = cursor.getString(7);
					uduInfos.email = cursor.getString(8);
					uduInfos.etag = cursor.getString(9);
					uduInfos.firstName = cursor.getString(10);
					uduInfos.middleName = cursor.getString(11);
					uduInfos.lastName = cursor.getString(12);
					uduInfos.locate = cursor.getString(13);
					uduInfos.etagDeviceAgentList = cursor.getString(14);
					int auth = cursor.getInt(15);
					if (debug)
						Log.v(CoreConfig.logTag, "UserDirectoryTools - getUserInfos - auth = " + auth);
					// The stored integer is used as an ordinal, so 0 selects the first declared
					// AuthenticationState constant and 1 the second. A value outside the enum's
					// range throws ArrayIndexOutOfBoundsException. The catch below logs it, keeps
					// the fields set above and leaves authenticationState unset.
					uduInfos.authenticationState = UserDirectoryManager$AuthenticationState.values()[auth];

				} else if (CoreConfig.DEBUG) {
					// no data in the user directory
					Log.d(CoreConfig.logTag, "UserDirectoryTools - getUserInfos - no entry.");

				}
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, "UserDirectoryTools - getUserInfos - an error occured: " + e);
			} finally {
				cursor.close();
			}
		}

		return uduInfos;
	}
	
	/**
	 * Update or insert the deviceagent contained into the device agent list.
	 * 
	 * @param	context			current context
	 * @param	deviceAgent		device agent to update/insert
	 * @return					true is everything was ok, false otherwise.
	 */
	public static boolean setDeviceAgents(Context context, UserDirectoryDeviceAgent deviceAgent){
		if (context == null){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setDeviceAgents - Error: context is null.");
			return false;
		}
		else if (deviceAgent == null){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - setDeviceAgents - Error: deviceagent is null.");
			return false;
		}
		
		// These are the columns written on update. physicaldeviceuri is left out, so an update
		// keeps the uri already stored.
		ContentValues	values = new ContentValues(10);
		
		values.put("label", deviceAgent.label);
		values.put("deviceid", deviceAgent.deviceId);
		values.put("appid", deviceAgent.appId);
		values.put("devicetype", deviceAgent.deviceType);
		values.put("addresstoken", deviceAgent.addressToken);
		values.put("addresstokenstatus", deviceAgent.addressTokenStatus);
		values.put("addressmsisdn", deviceAgent.addressMsisdn);
		values.put("addressmsisdnstatus", deviceAgent.addressMsisdnStatus);
		values.put("addresspreference", deviceAgent.addressPreference);
		
		// Update first, keyed by deviceid and appid, and insert only when 0 rows were updated.
		// Example: an agent not yet stored updates 0 rows and is inserted. A second call with the
		// same ids updates 1 row and skips the insert.
		if (context.getContentResolver().update(UserDirectoryTables.DeviceAgents.CONTENT_URI,
												values,
												"deviceid=? AND appid=?",
												new String[]{ deviceAgent.deviceId, deviceAgent.appId }) == 0){
			// insert
			
			if (debug) {
				Log.d(CoreConfig.logTag, "UserDirectoryTools - setDeviceAgents - update failed, so insert new DeviceAgent.");
			}
			
			// On insert the uri is added, and the two status columns and the preference column are
			// overwritten with "0" whatever the agent object held.
			values.put("physicaldeviceuri", deviceAgent.physicalDeviceUri);
			values.put("addresstokenstatus", "0");
			values.put("addressmsisdnstatus", "0");
			values.put("addresspreference", "0");
			
			context.getContentResolver().insert(UserDirectoryTables.DeviceAgents.CONTENT_URI, values);
		}
		
		// Returns true once both null checks pass. The insert's result is not inspected, and
		// exceptions from the resolver are not caught here.
		return true;
	}
	
	public static UserStorage cleanStorage(Context context){
		if (debug){
			Log.d(CoreConfig.logTag, "UserDirectoryTools - cleanStorage");
		}
		
		if (context == null){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - cleanStorage - Error: context is null.");
			return null;
		}
		
		// A null selection deletes every row of the Storage table. The method returns null on
		// every path.
		context.getContentResolver().delete(UserDirectoryTables.Storage.CONTENT_URI, null, null);
		
		return null;
	}
	
	public static UserStorage getStorage(Context context){
		if (debug){
			Log.d(CoreConfig.logTag, "UserDirectoryTools - getStorage");
		}
		
		if (context == null){
			Log.e(CoreConfig.logTag, "UserDirectoryTools - getStorage - Error: context is null.");
			return null;
		}
		
		// query
		
		UserStorage uStorage = null;
		Cursor cursor = context.getContentResolver().query(UserDirectoryTables.Storage.CONTENT_URI, null, null, null, "");
		
		if (cursor != null) {
			try {
				// uStorage is created only when a row exists, so null is returned for a null
				// cursor or an empty table.
				if (cursor.moveToFirst()){
					uStorage = new UserStorage();
					
					do {
						// Column positions are 1 type, 2 available, 3 used and 4 total. used and
						// available are fetched out of column order.
						int type = cursor.getInt(1);
						long used = cursor.getLong(3);
						long available = cursor.getLong(2);
						long total = cursor.getLong(4);
						
						switch (type){
							// Type 2 is the summary row. It fills availableSpace and
							// occupiedSpace, and its total is not kept. Several type-2 rows
							// overwrite each other, so the last one wins.
							case 2:
								uStorage.availableSpace = available;
								uStorage.occupiedSpace = used;
								break;
							
							default:
								// store user data here
								UserData uData = new UserData();
								
								uData.totalBytes = total;
								uData.storageType = getUserStorageType(type);					
								uData.usedBytes = used;
								
								uStorage.userDatas.add(uData);
								break;
						}
						
					} while (cursor.moveToNext());
				}
				else if (CoreConfig.DEBUG){
					// no data in the user directory
					Log.d(CoreConfig.logTag, "UserDirectoryTools - getStorage - no entry.");
					
				}
			}
			catch(Exception e){
				// Rows mapped before the error stay in uStorage, which is still returned.
				Log.e(CoreConfig.logTag, "UserDirectoryTools - getStorage - an error occured: " + e);
			}
			finally {
				cursor.close();
			}
		}
		
		return uStorage;
	}
	
	/**
	 * Maps the storage type code of a row to UserStorage.Type; unknown codes are logged and fall
	 * back to ALL.
	 */
	private static UserStorage.Type getUserStorageType(int type) {
		UserStorage.Type storageType;
		
		// Every code but 2 is a single bit from 4 to 8192 that maps to one type. getStorage
		// handles code 2 itself before calling here.
		switch (type) {
			case 2:
				storageType = UserStorage.Type.ALL;
				break;
				
			case 4096:
				storageType = UserStorage.Type.CALLLOG;
				break;
				
			case 2048:
				storageType = UserStorage.Type.MMS;
				break;
				
			case 1024:
				storageType = UserStorage.Type.SMS;
				break;
				
			case 8:
				storageType = UserStorage.Type.EVENT;
				break;
				
			case 4:
				storageType = UserStorage.Type.CONTACT;
				break;
				
			case 8192:
				storageType = UserStorage.Type.CONTACT_NO_ACCOUNT;
				break;
				
			case 32:
				storageType = UserStorage.Type.IMAGE;
				break;
				
			case 64:
				storageType = UserStorage.Type.VIDEO;
				break;
				
			case 16:
				storageType = UserStorage.Type.AUDIO;
				break;
				
			case 256:
				storageType = UserStorage.Type.DOC;
				break;
				
			case 128:
				storageType = UserStorage.Type.TRASH;
				break;
				
			case 512:
				storageType = UserStorage.Type.MULTIMEDIA;
				break;
				
			default:
				Log.e(CoreConfig.logTag, "UserDirectoryTools - getStorageType - error, type not recognize: type = " + type);
				storageType = UserStorage.Type.ALL;
				break;
		}
		
		return storageType;
	}

	/**
	 * The constants have no explicit values, so their ordinals follow declaration order, from
	 * PRE_ACTIVATED at 0 to TODELETE at 5.
	 */
	public enum ServiceStatus {
		PRE_ACTIVATED,
		JUST_CREATED,
		ACTIVE,
		INACTIVE,
		FROZEN,
		TODELETE
	};

	/**
	 * Ordinals follow declaration order, from CALL_LOG at 0 to FILER at 7.
	 */
	public enum ServiceType {
		CALL_LOG,
		REMOTE_HANDSET_MANAGEMENT,
		MMS,
		SMS,
		SNG,
		CALENDAR,
		ADDRESSBOOK,
		FILER
	};

	/**
	 * Ordinals follow declaration order: ACTIVE is 0 and TERMINATED is 1.
	 */
	public enum UserStatus {
		ACTIVE,
		TERMINATED
	};
}
