package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.InvalidNextElementException;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.TQuerySelection;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates raw contacts from the contacts provider as sync ids. The cursor is opened lazily on
 * first populate() or count(), and is closed once the last row has been consumed.
 */
public class DefaultRawIdEnumeration implements ISyncIdEnumeration {

	/** Mode of enumeration */
	protected int mode;
	
	/** Fields to build iterator on */
	protected IFields fields;

	/** Additional fields */
	protected ListIAdditionalPIM additionalPim;

	/** The application context */
	protected Context context;

	/** Contact Settings contains the settings to read the contacts */
	protected BContactList contactSettings;

	/** Cursor to iterate on RawContact */
	protected Cursor cursor;

	/** true if cursor still has rows (initialized to false by precaution) */
	protected boolean hasRows;

	/**
	 * The cursor is not opened here. populate() or count() must be called before iterating, or
	 * hasMoreElements() stays false.
	 */
	public DefaultRawIdEnumeration(Context con, BContactList contactSettings) {
		this.context = con;
		this.contactSettings = contactSettings;
	}

	// ===============================================
	// Implementation of ISyncIdEnumeration interface
	// ===============================================

	@Override
	public final void populate(int mode, IFields fields, ListIAdditionalPIM additionalPim, List<Long> modifiedIDs) throws PIMException {
		this.mode = mode;
		this.fields = fields;
		this.additionalPim = additionalPim;
		
		// Init enumeration
		initEnumeration();
	}

	/**
	 * Opens the cursor if needed, so count() alone also starts the enumeration. It returns -1 when
	 * the cursor has already been closed, which happens after an empty result or full iteration.
	 */
	@Override
	public final int count() throws PIMException {
		int count = -1;
		
		// Init enumeration
		initEnumeration();
		
		if (this.cursor != null) {
			count = this.cursor.getCount();
		}
		
		return count;
	}
	
	/**
	 * Safe to call repeatedly. Nulling the cursor lets a later count() or populate() run the query
	 * again.
	 */
	@Override
	public final void release() {
		close();
	}

	public final void close() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "DefaultRawIdEnumeration - close()");
		}
		
		if (this.cursor != null) {
			this.cursor.close();
			this.cursor = null;
		}
	}

	@Override
	public boolean hasMoreElements() {
		return this.hasRows;
	}

	@Override
	public TSyncId nextElement() {
		return nextSyncId();
	}
	
	// ===============================================
	// Utils
	// ===============================================
	
	/**
	 * Init the query and fill enumeration.
	 */
	private void initEnumeration() throws PIMException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "DefaultRawIdEnumeration - initEnumeration, " + (this.cursor == null ? "not yet initialized" : "already initialized"));
		}
	
		if (this.cursor == null) {
			// Get the selection
			TQuerySelection selection = getContactsSelection();
			
			// Query RawContact
			if (CoreConfig.verbose) {
				// -- Log to systrace
				SqlTools.logCall("DefaultRawIdEnumeration - ", "initEnumeration query uri=" + ContactsContract.RawContacts.CONTENT_URI, StackTools.getCallerLocation());
			}

			this.cursor = this.context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, BContact.PROJECTION, selection.selection.toString(), selection.getArgs(), null);
	
			if (this.cursor == null) {
				Log.e(CoreConfig.logTag, "DefaultRawIdEnumeration - initEnumeration: cursor is null.");
				throw new PIMException("RawContacts query returns a null cursor", 7);
			}
			
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "DefaultRawIdEnumeration - initEnumeration: # of contacts: " + this.cursor.getCount());
			}
	
			// Iterator points by default on an invalid row, move to the first one
			// to iterate.
			// If no contacts, set hasRows to false and close the cursor.
			if (this.cursor.moveToFirst()) {
				this.hasRows = true;
			} else {
				this.hasRows = false;
				close();
			}
		}
	}

	/**
	 * Construct the selection query for enumerate on Contact table according to
	 * the account configuration.
	 * 
	 * @return The selection for Contact table query.
	 */
	private TQuerySelection getContactsSelection() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "DefaultRawIdEnumeration - getContactsSelection");
		}
	
		// Get not excluded accounts
		TQuerySelection selection = getNotExcludedAccountQueryString();
	
		// Check not excluded accounts
		if (selection.selection.length() > 0) {
			selection.selection.insert(0, ContactsContract.RawContacts.DELETED + "<>1  AND ");
		} else {
			// Add constraint of non editable accounts
			List<ContactAccount> readOnlyAccountList = this.contactSettings.accountController.getExcludedAccounts();
			// Reset so that the fallback below applies when no read-only account clause is
			// produced.
			selection = null;
			if (readOnlyAccountList.size() > 0) {
				selection = new TQuerySelection();
				selection.selection.append(ContactsContract.RawContacts.DELETED);
				selection.selection.append("<>1 AND (");
				selection.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
				selection.selection.append(" IS NULL OR (");
				boolean firstAccount = true;
				for (ContactAccount account : readOnlyAccountList) {
					if (!firstAccount) {
						// Clauses are ANDed: a row passes only if its type differs from every
						// read-only type. Example: types A and B give "account_type <>? AND
						// account_type <>?" with args [A, B].
						selection.selection.append(" AND ");
					}
					selection.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
					selection.selection.append(" <>? ");
					selection.args.add(account.type);
					firstAccount = false;
				}
				selection.selection.append("))");
	
				if (firstAccount) {
					// No account was added to the selection
					selection = null;
				}
			}
	
			if (selection == null) {
				selection = new TQuerySelection();
				selection.selection.append("deleted <>1");
				// This fallback has no placeholders, so its args stay empty.
			}
		}
	
		return selection;
	}

	/**
	 * Returns an ORed group of name/type pairs for each account that is not excluded, plus the
	 * null-account pair when includeEmptyAccount is set. Example: accounts X and Y give " ( (
	 * name=? AND type=? ) OR ( name=? AND type=? ) ) " with args [X.name, X.type, Y.name, Y.type].
	 * The result is empty when there are no accounts or all are excluded, and the caller relies on
	 * that.
	 */
	private TQuerySelection getNotExcludedAccountQueryString() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "DefaultRawIdEnumeration - getNotExcludedAccountQueryString()");
		}
	
		List<ContactAccount> accounts = this.contactSettings.accountController.getContactAccounts();
		TQuerySelection ret = new TQuerySelection();

		if (accounts != null && accounts.size() > 0) {
			for (final ContactAccount account : accounts) {
				if (!account.excluded) {
					if (ret.selection.length() > 0) {
						ret.selection.append(" OR ");
					} else {
						// The first clause opens the outer parenthesis, so the OR group stays
						// separate from the DELETED test prepended by the caller.
						ret.selection.append(" ( ");
					}
					ret.selection.append("( ");
					ret.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
					ret.selection.append("=? AND ");
					ret.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
					ret.selection.append("=? )");
	
					ret.args.add(account.name);
					ret.args.add(account.type);
				}
			}
	
			if (this.contactSettings.includeEmptyAccount) {
				if (ret.selection.length() > 0) {
					ret.selection.append(" OR ");
				} else {
					ret.selection.append(" ( ");
				}
	
				ret.selection.append("(");
				ret.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
				ret.selection.append(" IS NULL AND ");
				ret.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
				ret.selection.append(" IS NULL )");
			}
	
			if (ret.selection.length() > 0) {
				ret.selection.append(" ) ");
			}
		}
		return ret;
	}
	
	/**
	 * Return the next synchronization id according to current mode
	 * 
	 * @return the synchronization item
	 */
	private TSyncId nextSyncId() {
		TSyncId item = null;
		if (this.hasRows && this.cursor != null) {
			try {
				if (mode == 0) {
					item = contactSettings.getVersionAndId(cursor);
					// A non-positive id is rejected. Because of the finally block, the cursor
					// still advances past this row.
					if (Long.valueOf(item._id) <= 0L) {
						throw new NoSuchElementException("No editable RawContact associated to the contact");
					}
				} else {
					try {
						BContact contact = BContact.fromCursor(context, contactSettings, cursor, fields);
						item = new TSyncId(Long.toString(contact.rawContactId), contact);
					} catch (final PIMException pimEx) {
						// Rethrown as InvalidNextElementException, keeping the PIM error id, so
						// the caller can report this element as failed.
						throw new InvalidNextElementException(pimEx.getMessage(), pimEx.getId());
					}
				}
			} finally {
				// Prepare the next iteration
				this.hasRows = cursor.moveToNext();
				if (!hasRows) {
					close();
				}
			}
		}

		return item;
	}
	
}
