/*
 * Supplies the import with rows from the phone data table. startQuery opens a cursor over phone
 * numbers, limited to the given accounts, and the IQuery methods read the name and number of the
 * current row by column position. Each phone row is one import row, and no emails are ever
 * supplied.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;

/**
 * Import contacts from the phone numbers of the given accounts
 */
public class ContactsImportController extends BContactsImportController
		implements BContactsImportController.IContactsImportController, BContactsImportController.IQuery {
	
	private static final boolean debug = ContactsImportManager.debug;

	/**
	 * getName and getNumber read columns 1 and 2 by position, so this order must be kept.
	 */
	private static String[] projection = new String[]{
        	Phone._ID,
        	People.DISPLAY_NAME,
        	Phone.NUMBER
        };
	
	public ContactsImportController(Context context,
			IImportEventListener listener, ArrayList<Integer> simIds,
			Object[] accounts, ContactAccount account, int importType) {
		super(context, listener, simIds, accounts, account, importType);
		// invokeImport reads rows through query, so both constructors point it at this object.
		query = this;
	}

	public ContactsImportController(Context context) {
		super(context);
		query = this;
	}
	
	/**
	 * set the cursor to act on  
	 * @return true if succeeded
	 */
	@Override
	final public boolean startQuery(){
		if(debug) Log.d(CoreConfig.logTag,"ContactsImportController - startQuery()");
		
		Uri uri = Phone.CONTENT_URI;
		StringBuilder selection  = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		
		// give the authorised accounts to the import process
		if(accounts != null && accounts.length>0)
		{
			boolean appended = false;
			for(int i=0;i < accounts.length;i++) 
			{
				if(appended) selection.append(" OR ");
     			selection.append("( ");
				selection.append(ContactsContract.RawContacts.ACCOUNT_NAME).append("=").append("?");
				selection.append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append("=").append("?");
				selectionArgs.add(accounts[i].name);
				selectionArgs.add(accounts[i].type);
				selection.append(" )");				
				appended = true;     			
				if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"ContactsImportController -  add to selection account name " + accounts[i].name+ " account type "+ accounts[i].type);
			}
		} 

		try {
			String[] args = new String[selectionArgs.size()];
			selectionArgs.toArray(args);
			if(CoreConfig.verbose) SqlTools.logCall("ContactsImportController - ","startQuery uri=" + uri + ", CALLER=",StackTools.getCallerLocation());
	    	// The cursor is only opened here; invokeImport checks it for null and closes it after
	    	// a run.
	    	cursor = context.getContentResolver().query(uri,projection,selection.toString(), args, null );
		} catch (Exception ex)
		{
			Log.e(CoreConfig.logTag,"ContactsImportController - open ",ex);
			return false;
		} 
        return true;
	}

	@Override
	public final String getName() {
		return cursor.getString(1);
	}
	@Override
	public final String getNumber(){
		return cursor.getString(2);
	}
	@Override
	public final String getEmails(){
		// An empty string makes invokeImport store no emails for these rows.
		return "";
	}
	
}
