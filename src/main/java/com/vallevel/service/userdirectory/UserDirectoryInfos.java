/*
 * Keeps the user directory record in memory and moves it to and from a content provider. save
 * writes the scalar fields to the User table, updating the first row found or inserting one when
 * none exists. delete clears the User, Services and DeviceAgents tables in one batch. load hands
 * reading to a tools helper. The services list is filled and used elsewhere, since save does not
 * write it.
 */
package com.vallevel.service.userdirectory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.ArrayList;

public class UserDirectoryInfos {

	/**
	 * Debug logging in this class follows the manager's LOCAL_DEBUG flag.
	 */
	private static final boolean	            debug = UserDirectoryManager.LOCAL_DEBUG;

	
    public boolean	                            blacklisted;
    public int	                                classOfService;
    public String	                            userStatus;
    public String	                            email;
    public String	                            firstName;
    public String	                            lastName;
    public String	                            middleName;
    public String	                            locate;
    public String	                            etag;
    public int	                                userClassStatus;
    public int	                                featureType;
    public String	                            deviceKey;
    public int	                                syncStatus;
    public String	                            etagDeviceAgentList;
    /**
     * Starts as NONE and is saved as its ordinal, so the order of the enum constants fixes the
     * stored integer.
     */
    public UserDirectoryManager$AuthenticationState   authenticationState = UserDirectoryManager$AuthenticationState.NONE;

    /**
     * save does not write this list.
     */
    public ArrayList<UserDirectoryService>      services = new ArrayList<UserDirectoryService>();
    
    public final boolean save(final Context context) {
    	
		if (debug) Log.d(CoreConfig.logTag, "UserDirectoryInfos - save");
    	
		boolean success = true;
		
    	final ContentValues value = new ContentValues(14);

    	value.put("blacklisted", this.blacklisted);
        value.put("classofservice", this.classOfService);
    	value.put("userstatus", this.userStatus);
    	value.put("email", this.email);
    	value.put("firstname", this.firstName);
    	value.put("lastname", this.lastName);
    	value.put("middlename", this.middleName);
    	value.put("locate", this.locate);
    	value.put("etag", this.etag);
		value.put("userclassstatus", this.userClassStatus);
    	value.put("featuretype", this.featureType);
    	value.put("devicekey", this.deviceKey);
    	value.put("syncstatus", this.syncStatus);
    	value.put("etagdeviceagentlist", this.etagDeviceAgentList);
    	value.put("authenticationstate", this.authenticationState.ordinal());

    	
    	Cursor cursor = null;
    	
    	try {
            // Only _id is fetched, because the query serves only to choose between update and
            // insert.
            cursor = context.getContentResolver().query(UserDirectoryTables.User.CONTENT_URI, new String[] { "_id" }, null, null, "");

            // If any row exists, the first one returned is updated by its _id; otherwise a new row
            // is inserted. For example, the first save after delete inserts.
            if ((cursor != null) 
            		&& (cursor.moveToFirst())) {

            	final String id = cursor.getString(0);
                context.getContentResolver().update(UserDirectoryTables.User.CONTENT_URI, value, "_id=?", new String[] { id });
            }
            else {
            	context.getContentResolver().insert(UserDirectoryTables.User.CONTENT_URI, value);
            }
        } catch (final Exception e) {
            // The exception is logged and not rethrown, and success is never set false, so the
            // method returns true either way.
            Log.e(CoreConfig.logTag, "UserDirectoryInfos - save catch exception", e);
        } finally {
            // The cursor is closed on every path, including when the query, update or insert
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    	
    	return success;
    }
    

    public static void delete(final Context context) {
    	
		if (debug) Log.d(CoreConfig.logTag, "UserDirectoryInfos - delete");
		
    	// All three deletes have no selection, so each removes every row of its table. applyBatch
    	// runs them in list order against the shared provider authority.
    	final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		final ContentProviderOperation oprUser = ContentProviderOperation.newDelete(UserDirectoryTables.User.CONTENT_URI).build();
		final ContentProviderOperation oprService = ContentProviderOperation.newDelete(UserDirectoryTables.Services.CONTENT_URI).build();
		final ContentProviderOperation oprDeviceAgent = ContentProviderOperation.newDelete(UserDirectoryTables.DeviceAgents.CONTENT_URI).build();

    	batch.add(oprUser);
    	batch.add(oprService);
    	batch.add(oprDeviceAgent);

    	try {
    		
            final ContentProviderResult[] results = context.getContentResolver().applyBatch(BAbstractDatabaseComponent.getProviderAuthorities(), batch);
            // Each count is the number of rows its delete removed. An already empty table gives 0
            // and, with debug on, logs a failure; calling delete twice logs three failures the
            // second time.
            for (final ContentProviderResult result : results) {
            	if (result.count > 0) {
            		if (debug) Log.d(CoreConfig.logTag, "UserDirectoryInfos - delete finished with success.");
            	}
            	else {
            		if (debug) Log.w(CoreConfig.logTag, "UserDirectoryInfos - delete failed.");
            	}
            }
        } catch (final RemoteException e) {
            // Remote and batch errors are logged and not rethrown.
            Log.e(CoreConfig.logTag, "UserDirectoryInfos - save catch exception", e);
        } catch (final OperationApplicationException e) {
        	Log.e(CoreConfig.logTag, "UserDirectoryInfos - save catch exception", e);
        }
    }
    

    public static UserDirectoryInfos load(final Context context) {

    	// Reading is left entirely to UserDirectoryTools.getUserInfos, and its result is returned
    	// unchanged.
    	final UserDirectoryInfos userDirectoryInfos = UserDirectoryTools.getUserInfos(context);
    	
		return userDirectoryInfos;
    }
}
