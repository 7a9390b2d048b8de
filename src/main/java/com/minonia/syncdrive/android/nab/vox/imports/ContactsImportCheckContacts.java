/*
 * Finds raw contacts that already carry a given display name and works out which of an imported
 * number and emails they still lack. startQuery must run first, because it loads the map from raw
 * contact id to display name that the name lookups read. buildContactData queries the data rows of
 * one raw contact on each call. It returns a ContactData with one phone entry, empty when the
 * number is not new, and the emails not yet stored; isDataToAdd tells whether that result holds
 * anything.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the raw contacts of an account to find contacts that already exist,
 * and computes the phone number and emails still missing from them.
 */
public class ContactsImportCheckContacts {

	/**
	 * Used only inside startQuery, and closed and cleared in its finally block.
	 */
	private Cursor cursor = null;
	private final String[] projection = new String[]{
			ContactsContract.RawContacts._ID,
			ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.RawContacts.ACCOUNT_NAME			
	};
	/**
	 * Keyed by raw contact id, so several raw contacts that share a display name keep separate
	 * entries. It stays null until a startQuery run reaches a first row.
	 */
	private HashMap<String,String> rawContacts;
	private static final boolean debug = ContactsImportManager.debug;
	
    private Context context;
	
	public ContactsImportCheckContacts(Context context) {
		this.context = context;		
	}
	
	public final HashMap<String,String> getRawContacts() {
		return rawContacts;
	}
	
	/**
	 * Returns false when the query throws, gives no cursor or gives no rows, and in that case the
	 * map keeps its earlier value. It returns true once the map is filled, and the cursor is
	 * closed on every path.
	 */
	public final boolean startQuery(ContactAccount account) {
		if(debug) Log.d(CoreConfig.logTag,"ContactsImportCheckContacts - startQuery()");
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		// For an account, the selection is "deleted<>1 AND (account_type IS NULL OR ((
		// account_name=? AND account_type=? )))", so contacts with no account type count as the
		// account's own. With a null account the selection is empty and all raw contacts are
		// returned.
		if(account != null){
            // only get not deleted contacts
            selection.append(ContactsContract.RawContacts.DELETED).append("<>").append("1");
            // Determine query to get those contacts from the given account or a null account
            selection.append(" AND (").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" IS NULL OR (")
            .append("( ");
            selection.append(ContactsContract.RawContacts.ACCOUNT_NAME).append("=").append("?");
            selection.append(" AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append("=").append("?");
            selectionArgs.add(account.name);
            selectionArgs.add(account.type);
            selection.append(" )");
            selection.append("))");
		}

		try {
			String[] args = new String[selectionArgs.size()];
			selectionArgs.toArray(args);
			if(CoreConfig.verbose) SqlTools.logCall("ContactsImportCheckContacts - ","startQuery uri=" + uri + ", CALLER=",StackTools.getCallerLocation());
			cursor = context.getContentResolver().query(uri,projection,selection.toString(), args, null );
			if(cursor==null) {
				if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"ContactsImportCheckContacts - CheckContacts start query invalid cursor");
				return false;
			}
			if (cursor.getCount() <= 0) {
				if(CoreConfig.DEBUG) Log.i(CoreConfig.logTag,"ContactsImportCheckContacts - CheckContacts start query no contacts in Default Account");
				return false;
			}
			
			if (cursor.moveToFirst()) {
				// A new map is built on each run that has rows, so the results of an earlier run
				// are dropped.
				rawContacts = new HashMap<String,String>();
			    do {
			    	String contact_ID = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
			    	String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
			    	rawContacts.put(contact_ID,displayName);
			    } while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			Log.e(CoreConfig.logTag, "ContactsImportCheckContacts - startQuery Exception ",e);
			
			return false;
			
		}
		finally {
			if(cursor!=null) {
				cursor.close();
				cursor = null;
			}
		}
		return true;
	}
	
    /**
     * Scans the map and returns the id of the first entry whose name equals displayName exactly;
     * when names repeat, HashMap iteration order decides which id wins. It returns null when
     * nothing matches, when the name is null or when the map was never built.
     */
    public final String getContactRawIdFromDisplayName(String displayName) {
    	String rawIDValue = null;
		
    	if (rawContacts != null) {
	    	Iterator<String> iter = rawContacts.keySet().iterator();
	    	while (iter.hasNext()) {
	    		String rawID = iter.next();
	    		String value = rawContacts.get(rawID);
	    		if (value != null && displayName != null && value.equals(displayName)) {
	    			rawIDValue = rawID;
	    			break;
	    		}
	    	}
    	}
    	else {
    		Log.e(CoreConfig.logTag,"ContactsImportCheckContacts - getContactRawIdFromDisplayName _mapCheckContacts is null ");
    	}
		
		return rawIDValue;
	}
    
    /**
     * Collects, for one raw contact, the numbers of phone rows whose type equals phoneType and the
     * addresses of email rows whose type equals emailType. Rows of other types or mime types are
     * ignored, and a null cursor gives an empty ContactData.
     */
    private ContactData queryContactData(String rawContactId, int phoneType, int emailType) {
        Cursor c = null;
        ContactData data = new ContactData();
        ContentResolver cr = context.getContentResolver();
        // Phone.NUMBER and Email.DATA live in DATA1, and both TYPE columns live in DATA2, so the
        // projection must keep those two.
        c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.STARRED,
                        ContactsContract.Data._ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.IS_PRIMARY,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3,
                        ContactsContract.Data.DATA4,
                        ContactsContract.Data.DATA5,
                        ContactsContract.Data.DATA6,
                        ContactsContract.Data.DATA7,
                        ContactsContract.Data.DATA8,
                        ContactsContract.Data.DATA9,
                        ContactsContract.Data.DATA10,
                        ContactsContract.Data.DATA14,
                        ContactsContract.Data.DATA15 },
                Data.RAW_CONTACT_ID + "=?",
                new String[] {
                    String.valueOf(rawContactId)
                }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        final String mimeType = c.getString(c.getColumnIndex(
                                Data.MIMETYPE));
                         if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
                             // Phone.TYPE is parsed as an int; a row with no type matches no
                             // phone type.
                             final String typeValue = c.getString(c.getColumnIndex(Phone.TYPE));
                             if (typeValue != null && Integer.parseInt(typeValue) == phoneType) {
                            	 String phone = c.getString(c.getColumnIndex(Phone.NUMBER)); 
                            	 data.phones.add(phone);
                             }
                         } else {
                             if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
                            	 final String typeValue = c.getString(c.getColumnIndex(Email.TYPE));
                                 if (typeValue != null && Integer.parseInt(typeValue) == emailType) {
                                	 String email = c.getString(c.getColumnIndex(Email.DATA)); 
                                	 data.emails.add(email);
                                 }
                             } 
                         }
                    } while (c.moveToNext());
                }
            } finally {
                // Make sure we close the cursor
                c.close();
            }
        }
        return data;
    }

	/**
	 * The phone list always gets exactly one entry: an empty string when phoneValue is empty or
	 * already stored with that type, and phoneValue otherwise. For example, stored ["0612"] with
	 * phoneValue "0612" gives "". Emails already stored with typeEmail are removed from emailList
	 * itself, so the caller's list changes too, and the rest are copied: [a, b] against stored [b]
	 * leaves [a] in both.
	 */
	public final ContactData buildContactData(String rawContactId, int typePhone,
			String phoneValue, int typeEmail, List<String> emailList) {
        final ContactData current = queryContactData(rawContactId, typePhone, typeEmail);
        final ContactData data = new ContactData();

        if (current.phones != null && TextUtils.isEmpty(phoneValue)) {
        	data.phones.add("");
        } else if (current.phones.contains(phoneValue)) {
        	data.phones.add("");
        } else {
        	data.phones.add(phoneValue);
        }
        if (emailList != null && emailList.size() > 0 && current.emails != null) {
        	Iterator<String> iter = emailList.iterator();
        	while (iter.hasNext()) {
        		String email = iter.next();
        		if (current.emails.contains(email)) {
        			iter.remove();
        		}
        	}
        	data.emails.addAll(emailList);
        }
		return data;
	}
	
	/**
	 * Returns false only when the phone entry is empty and there are no emails. Phones [""] with
	 * emails [] gives false, while phones [""] with emails [a] gives true.
	 */
	public static boolean isDataToAdd(ContactData data) {
		boolean value = true;
		
		if ((data == null || TextUtils.isEmpty(data.phones.get(0))) && data.emails.size() <= 0) {
			value = false;
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"ContactsImportCheckContacts - isDataToAdd - No data to add ");
		}
		
		return value;
	}
	
    /**
     * A non-static inner class with a private constructor, so instances come only from this class.
     * BContactsImportController reads the lists directly from the same package.
     */
    public class ContactData {
        protected ArrayList<String> phones;
        protected ArrayList<String> emails;

        private ContactData() {
            phones = new ArrayList<String>();
            emails = new ArrayList<String>();
        }
    }
}
