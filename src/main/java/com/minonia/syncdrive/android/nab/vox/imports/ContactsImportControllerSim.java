/*
 * Supplies the import with rows read from the SIM contact list, either all of them or only chosen
 * row ids. The four-column projection makes invokeImport also read the emails column, whose text
 * it splits on commas. The getters find each column by name through getColumnIndex, so they do not
 * depend on column order.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;

/**
 * Import contacts from SIM
 */
public class ContactsImportControllerSim extends BContactsImportController
		implements BContactsImportController.IContactsImportController, BContactsImportController.IQuery {

	private static final boolean debug = ContactsImportManager.debug;	

    private static String[] projection = new String[]{
    	Phone._ID,
    	People.NAME,
    	People.NUMBER,
    	"emails"
    };
	
	public ContactsImportControllerSim(Context context,
			IImportEventListener listener, ArrayList<Integer> simIds,
			Object[] accounts, ContactAccount account, int importType) {
		super(context, listener, simIds, accounts, account, importType);
		query = this;
	}

	/**
	 * set the cursor to act on  
	 * @return true if succeeded
	 */
	@Override
	final public boolean startQuery(){
		if(debug) Log.d(CoreConfig.logTag,"ContactsImportControllerSim - startQuery()");
		
		Uri uri;
		 
        // SDK version 4 and later read the icc provider, and earlier versions read the sim
        // provider.
        if (VersionTools.getSdkVersion() >= 4) {
        	uri = Uri.parse("content://icc/adn");
        } else {
        	uri = Uri.parse("content://sim/adn");
        }
        
		try {
			if(CoreConfig.verbose) SqlTools.logCall("ContactsImportControllerSim - ","startQuery uri=" + uri + ", CALLER=",StackTools.getCallerLocation());
			// With no simIds every SIM entry is read; otherwise only rows whose id is in the list,
			// e.g. ids 3 and 7 give "_id IN (?,?)".
			if(simIds == null) {
	        	cursor = context.getContentResolver().query(uri, projection, null,null, null);
			}
			else{
				StringBuilder where = new StringBuilder();
				where.append(Phone._ID).append(" IN (");
				String[] selectionArgs = new String[simIds.size()];
				for (int i = 0; i < simIds.size(); i++) {
					selectionArgs[i] = String.valueOf(simIds.get(i));
					if(i>0) {
						where.append(",");
					}
					where.append("?");
				}
				where.append(")");
				// A null result from the provider still returns true; invokeImport then sends only
				// the completion event.
				cursor = context.getContentResolver().query(uri,projection,where.toString(), selectionArgs, null );
			}
		} catch (Exception ex)
		{
			Log.e(CoreConfig.logTag,"ContactsImportControllerSim - startQuery ",ex);
			return false;
		} 

        // Returns true whenever no exception was thrown, even if the provider returned no cursor.
        return true;
	}

	@Override
	public final String getName() {
		// invokeImport trims this value, so the SIM entry is expected to carry a name.
		return cursor.getString(cursor.getColumnIndex(People.NAME));
	}
	@Override
	public final String getNumber() {
		return cursor.getString(cursor.getColumnIndex(People.NUMBER));
	}
	@Override
	public final String getEmails() {
		return cursor.getString(cursor.getColumnIndex("emails"));
	}
	
}
