/*
 * Imports contacts row by row from a cursor opened by a subclass and writes them into the contacts
 * provider as one batch. A subclass must open the cursor through startQuery and set query to an
 * IQuery that reads the name, number and emails of the current row. invokeImport then walks the
 * cursor and strips a trailing type suffix from each name, mapping it to a phone type and an email
 * type. It then adds a new raw contact or, for import type 2, adds fields to an existing raw
 * contact whose display name matches. The listener receives event 0 when the import starts, event
 * 1 for each row and event 2 when it completes.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.contact.ContactTools;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.ArrayList;
import java.util.List;

public abstract class BContactsImportController {

	private static final boolean debug = ContactsImportManager.debug;
	protected Context context = null;
	protected Cursor cursor = null;
	/**
	 * Checked after each row, and the loop stops once it is true; rows already collected are still
	 * committed.
	 */
	protected boolean cancelled = false;
	/**
	 * True only from the start event to the end of a run that got past the null and empty cursor
	 * checks.
	 */
	protected boolean importing = false;
	/**
	 * Reset at each run; it counts every handled row, including rows matched to existing contacts
	 * that had nothing new to add.
	 */
	protected int processedCount = 0;
	protected IImportEventListener listener = null;
	protected ContactAccount[] accounts = null;
	protected ContactAccount account = null;
	protected ArrayList<Integer> simIds = null;
	protected int importType = 0;
	protected int position = 0;	
	/**
	 * Both subclasses set this to themselves, and invokeImport calls it for every row, so it must
	 * be non-null before a run.
	 */
	protected IQuery query = null;
	
	public BContactsImportController(Context context) {
		this.context = context;
		listener = null;
		accounts = null;
		simIds = null;
		importType = 0;
		account = null;
		position = 0;
	}
	
	/**
	 * Copies each element of accounts into a ContactAccount array, so every element must be a
	 * ContactAccount or the cast fails. A null or empty array leaves accounts null, which
	 * ContactsImportController reads as no account filter.
	 */
	public BContactsImportController(Context context,IImportEventListener listener, 
			ArrayList<Integer> simIds, Object[] accounts, ContactAccount account, int importType) {
		if(debug) Log.d(CoreConfig.logTag,"BContactsImport - SimImport");
		this.context = context;
		this.listener = listener;
		if(accounts != null && accounts.length>0){
			this.accounts = new ContactAccount[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				this.accounts[i] = (ContactAccount)accounts[i];
			}
		}
		this.simIds = simIds;
		this.importType = importType;
		this.account = account;
	}
	
	/**
	 * Asks each non-null account to refresh its contact count; a null list does nothing.
	 */
	public final void setContactsCount(List<ContactAccount> accounts){
		if(debug) Log.d(CoreConfig.logTag,"BContactsImport - setContactsCount() ");
		if(accounts !=null){
			for (int i = 0; i < accounts.size(); i++) {
				ContactAccount account = accounts.get(i);
				if(account != null){
					account.setContactsCount();
				}
			}
		}
	}
	
	/**
	 * return the number of contacts in the cursor
	 * @return the cursor's count, or 0 if there is no cursor
	 */
	private int getCursorCount() {
		
		return cursor==null?0:cursor.getCount();
	}

    /**
     * Sends the rows processed so far and the cursor size, so it also fires for a null or empty
     * cursor, with counts of 0.
     */
    private void notifyCompleted() {
        // event 2: import complete
        if (	listener != null) 
        	listener.onContactsImportEvent(2, null, processedCount,getCursorCount(),-1);
    }
	
	/**
	 * startQuery must have opened the cursor first. Any run past the empty check closes and clears
	 * the cursor, so each later run needs a new startQuery.
	 */
	final public void invokeImport() throws InterruptedException {
		if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"BContactsImport - invokeImport()");
		
		Object[] phoneInfos = new Object[2];
		
		// Reset per run so that the count and cancellation from an earlier run do not carry over.
		cancelled = false;
		processedCount = 0;
		
		if(cursor==null) {
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"BContactsImport - invokeImport invalid cursor");
			notifyCompleted();
			return;
		}
		
		if (cursor.getCount() <= 0) {
			if(CoreConfig.DEBUG) Log.i(CoreConfig.logTag,"BContactsImport - invokeImport no contacts in SIM");
			notifyCompleted();
			return;
		}
		importing = true;
		// event 0: import started
		if (listener != null) listener.onContactsImportEvent(0, null,0,getCursorCount(),-1);
		
		if (cursor.moveToFirst()) {
			
			if(debug) Log.d(CoreConfig.logTag,"BContactsImport - invokeImport nb max contact to migrate " + cursor.getCount());
			
			// With no account given, a fresh one is used, and it falls back to the default account
			// stored in preferences when it is still empty. New raw contacts are created under
			// this account, and type 2 matching searches it.
			if (account == null){
				account = new ContactAccount();
				account.empty();
				account.setContext(context);
				if(account.isEmpty()){
					account.loadDefaultAccount("accountstoolsprefsfile");
				}
			}

			// import type 2 merges into existing contacts with the same display name
			ContactsImportCheckContacts contactsImportCheckContacts = null;
			switch (importType) {
			case 2: {
				contactsImportCheckContacts = new ContactsImportCheckContacts(context);
				contactsImportCheckContacts.startQuery(account);
				break;
			}
			default:
				break;
			}
			// Every insert and update of this run goes into one batch, which is applied only by
			// the commit after the loop.
			BatchModeCollector batchCollector = new BatchModeCollector(context, ContactsContract.AUTHORITY);
			int diff;
			int nFlags = -1;
			do {
				String personName = query.getName().trim();	
				String phoneValue = query.getNumber();
				String emailValues = null;
				// Emails are read only when the cursor has more than three columns, as with the
				// four-column SIM projection. The three-column phone projection never reaches
				// getEmails here.
				if (cursor.getColumnCount() > 3) {
					emailValues = query.getEmails();
				}
				String[] emailTab = null;
				if (!TextUtils.isEmpty(emailValues)) {
					emailTab = emailValues.split(",");
				}

				if (debug) Log.v(CoreConfig.logTag,"BContactsImport - copy - person " + personName + ", phone = " + phoneValue+ ", email = " + emailValues);

				
				//Parse the phone type suffix (/W, /M, /H, /O) of the name
				int typeNum = 2; // Default is MOBILE
				int typeAlpha;
				int length = 0;
				if (personName != null)
					length = personName.length();
				else{
					if (debug) Log.v(CoreConfig.logTag,"BContactsImport - parseName name is NULL");
				}
				// The suffix is the last two characters. For "Anna/W", diff is 4, the slash
				// matches, 'W' gives typeNum 3 and displayName becomes "Anna". An unknown letter
				// such as "/X" is still stripped but keeps the mobile default, and names shorter
				// than two characters are left as they are.
				diff = length -2;
				String displayName = personName;
				if (diff>=0 && personName.charAt(diff) == '/'){
					char ctype = Character.toUpperCase(personName.charAt(diff+1));
					if (ctype == 'W')
						typeNum = 3;
					else if (ctype == 'M')
						typeNum = 2;
					else if (ctype == 'H')
						typeNum = 1;
					else if (ctype == 'O')
						 typeNum = 7;
					displayName = personName.substring(0,diff);
				}
				phoneInfos[0] = displayName;
				phoneInfos[1] = typeNum;
			
				//translate type number to phone type and email type
				switch ((Integer)phoneInfos[1]) {
					case Contacts.People.TYPE_HOME:
						typeAlpha = Phone.TYPE_HOME;
						typeNum = Contacts.ContactMethodsColumns.TYPE_HOME;
						break;
					case Contacts.People.TYPE_WORK:
						typeAlpha = Phone.TYPE_WORK;
						typeNum = Contacts.ContactMethodsColumns.TYPE_WORK;
						break;
					case Contacts.People.TYPE_MOBILE:
						typeAlpha = Phone.TYPE_MOBILE;
						typeNum = Contacts.ContactMethodsColumns.TYPE_OTHER;
						break;
					default:
						// any other type is stored as other
						typeAlpha = Phone.TYPE_OTHER;
						typeNum = Contacts.ContactMethodsColumns.TYPE_OTHER;						
				}
				
				List<String > mEmailList = null;

				if (emailTab != null && emailTab.length > 0){
					mEmailList = new ArrayList<String>(emailTab.length);
					for (String email : emailTab) {
						mEmailList.add(email);
					}
				}
				
				switch (importType) {
					case 2: {
						// A display name found among the account's raw contacts means an update:
						// only the phone and emails not already stored are added, and the flag
						// becomes -5, or -4 when buildContactData left something to add. With no
						// map, as when the account had no raw contacts, the row is added as a new
						// raw contact with flag -1.
						if (contactsImportCheckContacts.getRawContacts() != null &&
							contactsImportCheckContacts.getRawContacts().containsValue((String)phoneInfos[0])) {
							nFlags = -5;
							String rawContactID = contactsImportCheckContacts.getContactRawIdFromDisplayName((String)phoneInfos[0]);
							if (rawContactID != null) {
								if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"BContactsImport - invokeImport - this contact is in default source: " + (String)phoneInfos[0]);
								ContactsImportCheckContacts.ContactData data = contactsImportCheckContacts.buildContactData(rawContactID, typeAlpha, phoneValue, typeNum, mEmailList);
								batchCollector.startSet(rawContactID);
								// Passes the single phone entry, which is an empty string when the
								// number is missing or already stored.
								ContactTools.addContactFields(batchCollector, Integer.parseInt(rawContactID), data.phones.get(0), typeAlpha, data.emails, typeNum);
								batchCollector.endSet();
								
								if (ContactsImportCheckContacts.isDataToAdd(data)) {
									nFlags = -4;
								}
								break;
							}	
							else {
								Log.e(CoreConfig.logTag,"BContactsImport - invokeImport - rawContactID is null ");
								break;
							}
						}
						else {
							if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"BContactsImport - invokeImport - this contact ins't in default source: " + (String)phoneInfos[0]);
							nFlags = -1;
							int rawID = batchCollector.startSet();
							ContactTools.addRawContact(account, batchCollector, rawID, (String)phoneInfos[0], phoneValue, typeAlpha, mEmailList, typeNum);
							batchCollector.endSet();
							break;
						}
					}
					
					default: {
					 	if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag,"BContactsImport - invokeImport - default case: "+ (String)phoneInfos[0]);
						nFlags = -1;
						int rawID = batchCollector.startSet();
						ContactTools.addRawContact(account, batchCollector, rawID, (String)phoneInfos[0], phoneValue, typeAlpha, mEmailList, typeNum);
						batchCollector.endSet();
					}
				} // switch
				
				processedCount++;
				long processId =  processedCount;
				
				// event 1: import progress
				if (listener != null){
					// Reports the name as read with its suffix, the running count, the cursor size
					// and the flag set above (-1, -4 or -5).
					listener.onContactsImportEvent(1, personName, processId,getCursorCount(),nFlags);
				}
	
			} while (cursor.moveToNext() && !cancelled);
			
			// Commits even after a cancel, so rows handled before the stop are saved.
			batchCollector.commit();
			
		}
		
		notifyCompleted();
		cursor.close();
		cursor = null;
		importing = false;
	}
	
	/*interface*/
	public interface IImportEventListener{
		/**
		 * eventId is 0, 1 or 2 as sent by invokeImport, and status is -1 outside progress events;
		 * invokeImport does not read the returned boolean.
		 */
		public boolean onContactsImportEvent(int eventId, String contactName, long count,long total, int status);
	}
	
	/*interface*/
	public interface IContactsImportController{
		public void invokeImport() throws InterruptedException;
		boolean startQuery();
		void setContactsCount(List<ContactAccount> accounts);
		
	}
	
	/*interface*/
	public interface IQuery{
		/**
		 * Each method reads a field of the cursor's current row; invokeImport calls them only
		 * after it has positioned the cursor.
		 */
		public String getName();
		public String getNumber();
		public String getEmails();
	}
	
}
