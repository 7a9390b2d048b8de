package com.vallevel.tools.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.database.TQuerySelection;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Account identity is name plus type; icon and context are transient and are not serialized.
 */
public class ContactAccount implements Serializable {
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	private static final String TAG = "ContactAccount - ";
	protected static final long serialVersionUID = 6034044314589513430L;

	public transient Drawable icon = null;

	public String name;
	public String type;
	public String authority;

	public String _model;
	public String _manufacturer;

	// Displayable label for this account
	public CharSequence displayLabel;

	// is this account read only?
	public boolean readOnly;

	// is this account excluded of calculated 'default' account ?
	public boolean excluded;

	// is this account hidden in accounts directory ?
	public boolean hidden;

	// minimum SDK level from which the account is forced to target, -1 = not forced
	public int forcetotarget;
	public long syncAccountId;

	public boolean isDefault = false;

	public static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
	public static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	protected boolean mbNameVisisble = true;

	// if set to true, this account is slave account of main one(s)
	public boolean mSlave;

	// for sims
	public boolean isSim = false;

	// nb of contacts on this account
	public long contactCount = 0;

	// The context
	protected transient Context mContext = null;

	public static final int MODE_READONLY = 1;
	public static final int MODE_READWRITE = 2;

	public boolean mSimVirtualProvider = true;

	/**
	 * Order: the empty account first, then default accounts, then Google accounts, then by type.
	 * Two empty or two Google accounts both return -1, so this order is not symmetric for them.
	 */
	public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>() {
		@Override
		public final int compare(ContactAccount lhs, ContactAccount rhs) {
			if (EMPTY_ACCOUNT_TYPE.equals(lhs.type)) {
				return -1;
			} else if (EMPTY_ACCOUNT_TYPE.equals(rhs.type)) {
				return 1;
			}

			if (lhs.isDefault && !rhs.isDefault) {
				return -1;
			}
			if (!lhs.isDefault && rhs.isDefault) {
				return 1;
			}

			if (GOOGLE_ACCOUNT_TYPE.equals(lhs.type)) {
				return -1;
			}
			if (GOOGLE_ACCOUNT_TYPE.equals(rhs.type)) {
				return 1;
			}
			// A null type reaching here throws NullPointerException.
			return lhs.type.compareTo(rhs.type);
		}
	};

	public ContactAccount() {
		mContext = null;
		name = null;
		type = null;
		authority = null;
		displayLabel = null;
		icon = null;
		readOnly = false;
		excluded = false;
		hidden = false;
		forcetotarget = -1;
		syncAccountId = -1;
		isSim = false;
		mSimVirtualProvider = true;
	}

	public ContactAccount(Context context) {
		mContext = context;
		name = null;
		type = null;
		authority = null;
		displayLabel = null;
		icon = null;
		readOnly = false;
		excluded = false;
		hidden = false;
		forcetotarget = -1;
		syncAccountId = -1;
		isSim = false;
		mSimVirtualProvider = true;
	}

	public ContactAccount(Context context, String accountName, String accountType) {
		mContext = context;
		name = accountName;
		type = accountType;
		authority = null;
		icon = null;
		displayLabel = null;
		excluded = false;
		hidden = false;
		forcetotarget = -1;
		syncAccountId = -1;
		isSim = false;
		mSimVirtualProvider = true;

		// Read-only state and authority come from the device sync adapters rather than from the
		// caller.
		setReadOnlyAuthority(type);
	}

	/**
	 * Takes read-only state as given and leaves authority null.
	 */
	public ContactAccount(Context context, String accountName, String accountType,
			boolean accountreadOnly) {
		mContext = context;
		name = accountName;
		type = accountType;
		icon = null;
		displayLabel = null;
		authority = null;
		readOnly = accountreadOnly;
		excluded = false;
		hidden = false;
		forcetotarget = -1;
		syncAccountId = -1;
		isSim = false;
		mSimVirtualProvider = true;
	}

	/**
	 * contactCount, the model and manufacturer fields and the name visibility flag are not copied.
	 */
	public ContactAccount(ContactAccount ca) {
		mContext = ca.mContext;
		name = ca.name;
		type = ca.type;
		icon = ca.icon;
		displayLabel = ca.displayLabel;
		authority = ca.authority;
		readOnly = ca.readOnly;
		excluded = ca.excluded;
		hidden = ca.hidden;
		forcetotarget = ca.forcetotarget;
		syncAccountId = ca.syncAccountId;
		isSim = ca.isSim;
		isDefault = ca.isDefault;
		mSlave = ca.mSlave;
		mSimVirtualProvider = ca.mSimVirtualProvider;
	}

	/**
	 * Uses only name and type, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ContactAccount other = (ContactAccount) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!type.equals(other.type)) {
			return false;
		}
		return true;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Sets the sentinel name and type that isEmpty and query building treat as having no account.
	 */
	public void empty() {
		name = EMPTY_ACCOUNT_NAME;
		type = EMPTY_ACCOUNT_TYPE;
		icon = null;
		displayLabel = null;
		readOnly = false;
		excluded = false;
		hidden = false;
		forcetotarget = -1;
		authority = null;
		isSim = false;
		syncAccountId = -1;
		mSlave = false;
	}

	public boolean isNameVisible() {
		return mbNameVisisble;
	}

	public void setNameVisible(boolean bNameVisisble) {
		this.mbNameVisisble = bNameVisisble;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isSim() {
		return isSim;
	}

	public void setSim(boolean sim) {
		isSim = sim;
	}

	public long getContactCount() {
		return contactCount;
	}

	/**
	 * Takes an int although the count is stored as a long.
	 */
	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	public boolean isForceToTarget() {
		// Devices with the Google brand are never forced.
		if ("google".equalsIgnoreCase(android.os.Build.BRAND)) {
			return false;
		}

		// forcetotarget of -1 or 0 disables forcing; otherwise it applies from that SDK level
		// upward.
		if (forcetotarget > 0 && android.os.Build.VERSION.SDK_INT >= forcetotarget) {
			return true;
		}

		return false;
	}

	public boolean isSlave() {
		return this.mSlave;
	}

	public boolean isSimVirtualProvider() {
		return mSimVirtualProvider;
	}

	/**
	 * Load the first account of the given filter whose type has a writable sync adapter.
	 * 
	 * @param filter
	 *            The filter of the accounts
	 */
	public void loadDefaultAccount(String filter) {
		// load the accounts list and
		// get the first account
		for (ContactAccount account : AccountTools.getOrderedAccounts(mContext, filter)) {
			// This overwrites readOnly and authority on this object for each candidate, so they
			// keep the values of the last account checked.
			setReadOnlyAuthority(account.type);

			if (!readOnly) {
				name = account.name;
				type = account.type;
				return;
			}
		}
		// No writable account found: this becomes the empty account.
		empty();
	}

	/**
	 * Get first valid account of the contact.
	 * 
	 * @param room
	 *            The filter to retrieve accounts from
	 * @param contactId
	 *            The id of the contact
	 * @return The id of the raw contact found, -1 otherwise
	 */
	public long loadFirstValidAccountAndUpdateContact(String room, long contactId) {
		return loadFirstValidAccount(room, contactId);
	}

	public TQuerySelection getQuerySelection() {
		return getQuerySelection(this.name, this.type);
	}

	public TQuerySelection getQuerySelection(long rowId) {
		return getQuerySelection(rowId, this.name, this.type);
	}

	/**
	 * Get the first valid account of a filter.
	 * 
	 * @param filter
	 *            The filter to retrieve accounts from
	 * @param contactId
	 *            The id of the contact
	 * @return The id of the raw contact found, -1 otherwise
	 */
	protected long loadFirstValidAccount(String filter, long contactId) {

		// get the list of accounts having same class than contact
		ContactAccount[] accountsList = AccountTools.getOrderedAccounts(mContext, filter);

		// do not call this with null as context
		if (mContext == null) {
			throw new IllegalArgumentException("Don't call loadFirstValidAccount with a "
					+ "null context");
		}
		// retrieve valid account
		long accountId = -1;
		try {
			// A contactId of 0 or less skips the search and returns -1 with this account emptied.
			if (contactId > 0) {
				for (ContactAccount account : accountsList) {
					// Only writable accounts qualify.
					if (!account.readOnly)// valid accounts are write accounts !!
					{
						TQuerySelection query = getQuerySelection(contactId, account.name,
								account.type);
						if (CoreConfig.verbose) {
							SqlTools.logCall(
									TAG,
									"loadFirstValidAccount query uri="
											+ ContactsContract.RawContacts.CONTENT_URI,
									StackTools.getCallerLocation());
						}
						Cursor cursor = mContext.getContentResolver().query(
								ContactsContract.RawContacts.CONTENT_URI,
								new String[] { ContactsContract.RawContacts._ID },
								query.selection.toString(), query.getArgs(), null);
						// Only the first matching raw contact id is used.
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								accountId = cursor.getLong(0);
							}
							cursor.close();
						}
						// The first writable account that owns a raw contact of this contact is
						// adopted.
						if (accountId != -1) {
							name = account.name;
							type = account.type;
							readOnly = account.readOnly;
							return accountId;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "loadFirstValidAccount: exception: ", e);
		}

		// Reached on no match or on an error; the account is emptied.
		empty();
		return -1;

	}

	/**
	 * True for both null/empty name and type and the sentinel pair set by empty().
	 */
	public boolean isEmpty() {
		return (TextUtils.isEmpty(type) && TextUtils.isEmpty(name))
				|| (EMPTY_ACCOUNT_TYPE.equals(type) && EMPTY_ACCOUNT_NAME.equals(name));
	}

	/**
	 * Get query selection object containing where clause and selection args from a contact id and account name and type
	 *
	 * @param contactId
	 *            The contact id.
	 * @param account_name
	 *            The account name.
	 * @param account_type
	 *            The account type.
	 * @return The query selection
	 */
	private TQuerySelection getQuerySelection(long contactId, String account_name,
			String account_type) {
		TQuerySelection query = new TQuerySelection();

		query.selection.append(ContactsContract.RawContacts.CONTACT_ID);
		query.selection.append("=");
		// The contact id goes into the SQL text; only name and type are bound arguments.
		query.selection.append(contactId);
		query.selection.append(" AND ");
		query.append(getQuerySelection(account_name, account_type));

		return query;
	}

	/**
	 * Get query selection object containing where clause and selection args from an account
	 *
	 * @param account_name
	 *            The account name.
	 * @param account_type
	 *            The account type.
	 * @return The query selection
	 */
	private TQuerySelection getQuerySelection(String account_name, String account_type) {
		TQuerySelection query = new TQuerySelection();

		query.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
		// An empty or sentinel name becomes IS NULL, which matches raw contacts stored without an
		// account.
		if (TextUtils.isEmpty(account_name) || account_name.equalsIgnoreCase(EMPTY_ACCOUNT_NAME)) {
			query.selection.append(" IS NULL");
		} else {
			query.selection.append("=?");
			query.args.add(account_name);

		}

		query.selection.append(" AND ");

		query.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (TextUtils.isEmpty(account_type) || account_type.equalsIgnoreCase(EMPTY_ACCOUNT_TYPE)) {
			query.selection.append(" IS NULL");
		} else {
			query.selection.append("=?");
			query.args.add(account_type);
		}
		return query;
	}

	/**
	 * Set display label and account icon
	 *
	 */
	public void setFullDataDescriptor() {
		if (mContext == null) {
			Log.w(CoreConfig.logTag, "ContactAccount - setFullDataDescriptor: no context.");
			return;
		}

		// Already described; the label and icon are not reloaded.
		if (!TextUtils.isEmpty(displayLabel) || icon != null) {
			return;
		}

		try {
			AccountManager accountManager = AccountManager.get(mContext);
			final AuthenticatorDescription[] authenticators = accountManager
					.getAuthenticatorTypes();
			for (AuthenticatorDescription authDesc : authenticators) {
				if (authDesc.type.equals(type)) {
					String packageName = authDesc.packageName;
					PackageManager pm = mContext.getPackageManager();
					if (authDesc.labelId != 0) {
						displayLabel = pm.getText(packageName, authDesc.labelId, null);
						if (displayLabel == null) {
							if (CoreConfig.DEBUG) {
								Log.d(CoreConfig.logTag,
										"ContactAccount - setFullDataDescriptor: "
												+ "LabelID provided, but label not found");
							}
							// An empty label is stored when lookup fails, so a later call still
							// sees an empty label but stops at the icon check.
							displayLabel = "";
						}
					} else {
						displayLabel = "";
					}

					if (authDesc.iconId != 0) {
						icon = pm.getDrawable(packageName, authDesc.iconId, null);
						if (icon == null) {
							if (LOCAL_DEBUG) {
								Log.d(CoreConfig.logTag,
										"ContactAccount - setFullDataDescriptor: "
												+ "IconID provided, but drawable not found");
							}
							// Falls back to the default app icon so that icon is never left null
							// once a matching authenticator is found.
							icon = mContext.getResources().getDrawable(
									android.R.drawable.sym_def_app_icon);
						}
					} else {
						icon = mContext.getResources().getDrawable(
								android.R.drawable.sym_def_app_icon);
					}
					return;
				}
			}
		} catch (Exception e) {
			Log.d(CoreConfig.logTag, "ContactAccount - setFullDataDescriptor: exception ", e);
		}
	}

	/**
	 * Enable auto sync of contacts for this account.
	 * 
	 * @param enable
	 *            True to enable, false otherwise
	 */
	public void enableAutoSync(boolean enable) {

		// An account needs both a name and a type; otherwise nothing changes.
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
			Account account = new Account(name, type);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, enable);
		}

	}

	/**
	 * Check if auto sync enabled.
	 *
	 * @return True if enabled, false otherwise
	 */
	public boolean autoSyncEnabled() {
		boolean ret = false;

		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
			try {
				// The global auto-sync switch must also be on.
				ret = ContentResolver.getMasterSyncAutomatically()
						&& ContentResolver.getSyncAutomatically(new Account(name, type),
								ContactsContract.AUTHORITY);
			} catch (Exception e) {
				Log.e(CoreConfig.logTag, TAG + "autoSyncEnabled: exception: ", e);
			}
		}

		return ret;
	}

	/**
	 * Enable syncable.
	 * 
	 * @param enable
	 *            True to enable, false otherwise
	 */
	public void enableSyncable(boolean enable) {
		// Unlike the other sync methods, this does not check for empty name or type; the Account
		// constructor can throw before the try block.
		Account account = new Account(name, type);
		try {
			if (enable) {
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			} else {
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "enableSyncable: exception: ", e);
		}
	}

	/**
	 * Find sync adapter for this type, and set readonly and authority according it
	 * 
	 * @param paccType
	 *            The account type
	 */
	public void setReadOnlyAuthority(String paccType) {

		boolean found = false;
		try {
			SyncAdapterType[] sync = ContentResolver.getSyncAdapterTypes();

			// Reset before the loop, so a thrown exception or a type with no contacts sync adapter
			// ends with readOnly set to true below.
			readOnly = false;

			for (SyncAdapterType st : sync) {
				if (ContactsContract.AUTHORITY.equalsIgnoreCase(st.authority)) {
					// Exact, case-sensitive match of the account type.
					if (st.accountType.equals(paccType)) {
						authority = st.authority;

						if (!st.supportsUploading()) {
							readOnly = true;
						}
						found = true;
						if (LOCAL_DEBUG) {
							Log.d(CoreConfig.logTag, TAG + "setReadOnlyAuthority: type=" + paccType
									+ ", auth=" + authority + ", readonly=" + readOnly);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "setReadOnlyAuthority: exception: ", e);
		}

		// With no contacts sync adapter the account is treated as read only, and authority keeps
		// its earlier value.
		if (!found) {
			readOnly = true;
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.logTag, TAG + "setReadOnlyAuthority: "
						+ "sync adapter not found for type=" + paccType + ", set readonly="
						+ readOnly);
			}
		}
	}

	/**
	 * Set authority to com.android.contacts.
	 */
	public void setContactAuthority() {
		authority = ContactsContract.AUTHORITY;
	}

	/**
	 * Set name.
	 * 
	 * @param name
	 *            name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the name.
	 * 
	 * @return The name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the account type.
	 *
	 * @param type
	 *            the account type (e.g. : com.google)
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get the account type.
	 *
	 * @return the account type (e.g. : com.google)
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get human readable UI name for the account.
	 * 
	 * @return The human readable UI name for the account
	 */
	@Override
	public String toString() {
		return getName() + "/" + getType();
	}

	public String toStringEx() {
		return getName() + "/" + getType() + "/" + isSlave() + "/" + excluded + "/"
				+ isForceToTarget();
	}

	/**
	 * Get the count of contacts under this account.
	 */
	public void setContactsCount() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "setContactsCount()");
		}

		// A valid account needs both name and type; otherwise contactCount is left unchanged.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
			Log.e(CoreConfig.logTag, TAG + "setContactsCount() invalid account");
			return;
		}

		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		StringBuilder selection = new StringBuilder();
		List<String> selectionArgs = new ArrayList<String>();

		// where
		selection.append(ContactsContract.RawContacts.DELETED).append("<>1 ");
		selection.append("AND ((");
		selection.append(ContactsContract.RawContacts.ACCOUNT_NAME).append("=? AND ");
		selectionArgs.add(name);
		selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE).append("=? ");
		selectionArgs.add(type);
		selection.append(")");

		selection.append(")");

		Cursor cursor;
		try {
			String[] sArgs = new String[selectionArgs.size()];
			selectionArgs.toArray(sArgs);
			if (CoreConfig.verbose) {
				SqlTools.logCall(TAG, "startQuery uri=" + uri + ", CALLER=",
						StackTools.getCallerLocation());
			}

			cursor = mContext.getContentResolver().query(uri,
					new String[] { ContactsContract.RawContacts._ID }, selection.toString(),
					sArgs, null);
			if (cursor != null) {
				// Counts raw contacts, not aggregated contacts.
				contactCount = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "setContactsCount ", e);
		}
	}

	/**
	 * Each constant's name is the prefix of its preference keys.
	 */
	public enum AccountInPrefs {

		LOCAL_ACCOUNT, SINGLE_ACCOUNT, NATIVE_ACCOUNT, MULTI_ACCOUNT,
	}
}
