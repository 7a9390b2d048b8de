/*
 * Turns the device's system accounts into ContactAccount objects in two ways. Contact accounts are
 * kept if their type is in an optional white list. Calendar accounts are kept if a sync adapter
 * for CalendarTools.authority matches their type, and they are marked read-only when that adapter
 * cannot upload. Both lookups need GET_ACCOUNTS and return an empty list, never null, if it is
 * missing. Any Throwable is logged and the list built so far is returned. hasDefaultAccountInPrefs
 * walks indexed preference entries until it finds one flagged as default or reaches a gap.
 */
package com.vallevel.tools.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountToolsEx {
	private static final boolean LOCAL_DEBUG = false && CoreConfig.DEBUG;
	private static final String TAG = "AccountToolsEx - ";

	/**
	 * Get contacts accounts from client device.
	 *
	 * @param c
	 *            The context
	 * @param accountTypesWhiteList
	 *            The white list of account types.
	 * @return the list of accounts
	 */
	public static List<ContactAccount> getContactAccountsFromSystem(
			Context c, List<String> accountTypesWhiteList) {
		List<ContactAccount> accountsVector = new ArrayList<ContactAccount>();
		try {
			// Checked before getAccounts so a missing permission gives an empty list instead of
			// reaching the catch.
			if (ActivityCompat.checkSelfPermission(c,
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				Log.e(CoreConfig.logTag,
						"AccountToolsEx - getContactAccountsFromSystem: GET_ACCOUNTS not PERMISSION_GRANTED ");
				return accountsVector;
			}
			Account[] accounts = AccountManager.get(c).getAccounts();

			for (Account account : accounts) {
				ContactAccount acc = null;
				if (accountTypesWhiteList != null
						&& accountTypesWhiteList.size() > 0) {
					// The type is lowercased with the default locale before the lookup, so white
					// list entries must be lowercase: "com.Google" matches only "com.google".
					String type = account.type.toLowerCase(Locale.getDefault());
					if (accountTypesWhiteList.contains(type)) {
						// The four-argument constructor takes readOnly as given and does not
						// consult sync adapters, so every contact account here is writable.
						acc = new ContactAccount(c, account.name, account.type,
								false);
						accountsVector.add(acc);
					} else {
						Log.d(CoreConfig.logTag,
								"AccountToolsEx - getContactAccountsFromSystem: type not found "
										+ account.type);
					}
				} else {
					acc = new ContactAccount(c, account.name, account.type,
							false);
					accountsVector.add(acc);
				}
			}
		} catch (Throwable e) {
			Log.i(CoreConfig.logTag,
					"AccountToolsEx - getContactAccountsFromSystem: Exception ",
					e);
		}

		// display the accounts list for debug
		for (ContactAccount account : accountsVector) {
			Log.d(CoreConfig.logTag,
					"AccountToolsEx - getContactAccountsFromSystem: system account = "
							+ account.toString());
		}

		return accountsVector;
	}

	/**
	 * Get calendar accounts from client device.
	 *
	 * @param c
	 *            The context
	 * @return the list of accounts
	 */
	public static List<ContactAccount> getCalendarAccountsFromSystem(
			Context c) {
		List<ContactAccount> calendarAccountsVector = new ArrayList<ContactAccount>();
		try {
			if (ActivityCompat.checkSelfPermission(c,
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				Log.e(CoreConfig.logTag,
						"AccountToolsEx - getCalendarAccountsFromSystem: GET_ACCOUNTS not PERMISSION_GRANTED ");
				return calendarAccountsVector;
			}

			Account[] accounts = AccountManager.get(c).getAccounts();

			SyncAdapterType[] syncAdapterTypesArray = ContentResolver
					.getSyncAdapterTypes();
			ArrayList<SyncAdapterType> syncAdapterTypes = new ArrayList<SyncAdapterType>();
			// Keeps only adapters for the calendar authority, compared case-insensitively, so the
			// account loop does not re-filter them.
			for (SyncAdapterType syncAdapterType : syncAdapterTypesArray) {
				if (CalendarTools.authority
						.equalsIgnoreCase(syncAdapterType.authority)) {
					syncAdapterTypes.add(syncAdapterType);
				}
			}

			for (Account account : accounts) {
				for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
					// Account types are compared case-sensitively. The break adds each account at
					// most once, even if several adapters match its type.
					if (syncAdapterType.accountType.equals(account.type)) {
						// An adapter that cannot upload changes means the calendar account is
						// read-only.
						boolean ro = !syncAdapterType.supportsUploading();
						ContactAccount acc = new ContactAccount(c,
								account.name, account.type, ro);
						calendarAccountsVector.add(acc);
						break;
					}
				}
			}
		} catch (Throwable e) {
			Log.i(CoreConfig.logTag,
					"AccountToolsEx - getCalendarAccountsFromSystem: Exception ",
					e);
		}

		// display the accounts list for debug
		for (ContactAccount calendarAccount : calendarAccountsVector) {
			Log.d(CoreConfig.logTag,
					"AccountToolsEx - getCalendarAccountsFromSystem: system account = "
							+ calendarAccount.toString());
		}

		return calendarAccountsVector;
	}

	/**
	 * Check if has a default account specified in a prefs with specific name.
	 * 
	 * @param context
	 *            The context
	 * @param pName
	 *            The name of the prefs to check
	 * @param type
	 *            The type of account (e.g.:NATIVE_ACCOUNT)
	 * @return true if the default account is found in prefs, false otherwise
	 *         (not present or not valid)
	 */
	public static boolean hasDefaultAccountInPrefs(Context context,
			String pName, ContactAccount.AccountInPrefs type) {
		boolean hasDefault = false;
		int index = 0;
		// Keys are built from the enum's name, for example NATIVE_ACCOUNT with index 0 reads
		// "NATIVE_ACCOUNT_0_name", "NATIVE_ACCOUNT_0_type" and "NATIVE_ACCOUNT_0_isDefault".
		SharedPreferencesManager pm = new SharedPreferencesManager(context,
				pName);
		String accountName = null;
		String accountType = null;
		// Trace: entry 0 has a name and type but isDefault false, so the index moves to 1; entry 1
		// has no name, so the loop stops and returns false. An entry with a name but no type also
		// ends the scan.
		do {
			accountName = pm.getString(type + "_" + index + "_name", null);
			if (!TextUtils.isEmpty(accountName)) {
				accountType = pm.getString(type + "_" + index + "_type", null);
				if (!TextUtils.isEmpty(accountType)) {
					// The isDefault flag is read only when both the name and the type of that
					// entry are non-empty.
					hasDefault = pm.getBoolean(type + "_" + index
							+ "_isDefault", false);
				}
			}
			index++;
		} while (!hasDefault && !TextUtils.isEmpty(accountName)
				&& !TextUtils.isEmpty(accountType));

		return hasDefault;
	}
}
