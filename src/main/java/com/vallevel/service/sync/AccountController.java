package com.vallevel.service.sync;

import static com.vallevel.app.CoreConfig.logTag;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.sync.client.engine.engineclient.BMapping;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccount.AccountInPrefs;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.vallevel.tools.account.ContactAccountParserConfig.AccountMode;
import com.vallevel.tools.device.DeviceTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A class to manage account of Contact Manager.
 */
public class AccountController {
	
	/**
	 * Mode of the Account Controller
	 */
	public enum AccountControllerMode {
		MODE_NATIVE,			// Account is based on Android Native AccountManager
		MODE_RAWCONTACTS,		// Account is taken into a list based on server Id of RawContacts
		MODE_DEFAULT
	}
	
	/**
	 * Listener notified when the single contact account has changed
	 */
	public interface IAccountsListener {

		void onAccountsChanged();
	}
	
	private static final boolean debug = CoreConfig.DEBUG;
	
	/** Application context */
	private Context context;
	/** List of accounts for this application */
	private List<ContactAccount> accounts;
	private ContactAccount defaultAccount;
	private Map<String, ContactAccount> serverIdAccounts; // <ServerId, Account>
	private Map<String, ContactAccount> slaveAccountsByType; // <AccountType, Account>
	
	/** Currently used account for the Android Native mode */
	private ContactAccount syncAdapterAccount = null;
	/** Key used to register specific settings associated with the generic application name */
	private String configName;
	/** Listener on this module events */
	private IAccountsListener listener;
	/** Mode of the Account Controller */
	private AccountControllerMode mode;
	/** Account association mode */
	private AccountMode accountMode = AccountMode.RW_ACCOUNT;
	/** Components read from the XML account spec */
	private List<ContactAccount> contactAccountComponents;
	
	
	/**
	 * Mode is picked once here and never changes: multi-account wins over sync adapter, and
	 * neither flag gives MODE_DEFAULT. Only the non-native modes parse the XML account spec, so
	 * contactAccountComponents stays null in MODE_NATIVE.
	 */
	public AccountController(Context appContext, String category, int sharedPrefVersion, String attachedactivity, boolean bmultiaccounts, boolean bSyncAdapterContact, IAccountsListener listener) {
		context = appContext;
		this.listener = listener;
		this.configName = category;
		
		if (bmultiaccounts) {
			mode = AccountControllerMode.MODE_RAWCONTACTS;
		} else if (bSyncAdapterContact) {
			mode = AccountControllerMode.MODE_NATIVE;
		} else {
			mode = AccountControllerMode.MODE_DEFAULT;
		}
		
		switch (mode) {
		case MODE_NATIVE:
			if (debug) Log.d(logTag, "AccountController - AccountControllerImpl, mode="+mode);
			break;
		case MODE_RAWCONTACTS:
		case MODE_DEFAULT:			
			ContactAccountParserConfig parser = new ContactAccountParserConfig();			
			parser.loadAndParse(context, sharedPrefVersion, attachedactivity);
			accountMode = parser.getMode();

			contactAccountComponents = parser.getContactAccountComponents();

			if (mode == AccountControllerMode.MODE_DEFAULT) {
				if (debug) Log.d(logTag, "AccountController - AccountControllerImpl, mode="+mode+" version "+parser.getVersion()
						+", single account = " + parser.isSingleAccount());
			} else if (debug) {
				Log.d(logTag, "AccountController - AccountControllerImpl, mode="+mode+" version "+parser.getVersion());
			}
			
			break;
		}		
		
		// Loads the account list eagerly. In MODE_DEFAULT with a single account this can already
		// call the listener passed in above.
		getContactAccounts();
	}
	
	public final void clearListener() {
		listener = null;
	}	
	public final AccountControllerMode getMode() {
		return mode;
	}	
	
	/**
	 * Returns false only in MODE_NATIVE when no sync adapter account could be resolved. Every
	 * other mode reports true.
	 */
	public final boolean checkSyncAdapterAccount() {
		boolean bOk = true;
		if (mode == AccountControllerMode.MODE_NATIVE) {
			// by nature we must have only one account type and thus one
			// account. If this account does not exist, there is a problem		
			getContactAccounts(); // update state
			if (syncAdapterAccount == null) {
				bOk = false;
			}
		}

		if (!bOk) Log.w(logTag, "AccountController - checkSyncAdapterAccount: contact sync account check failed.");
		return bOk;
	}
	
	/**
	 * In MODE_NATIVE the URI carries the account name and type, so inserted raw contacts land in
	 * the sync adapter account. Other modes use the bare RawContacts URI. Throws when the native
	 * account is missing.
	 */
	public final Uri getRawContactUri() throws PIMException {
		Uri uri;
		if (mode == AccountControllerMode.MODE_NATIVE) {
			getContactAccounts(); // update state
			
			// get account for which to save the raw contact
			if (syncAdapterAccount == null) {
				Log.e(logTag, "AccountController - getRawContactUri: invalid contact sync adapter.");
				throw new PIMException("Invalid contact sync adapter", 12);
			}
			uri = RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, syncAdapterAccount.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, syncAdapterAccount.type)
					.build();
			return uri;
		} else {
			return RawContacts.CONTENT_URI;
		}
	}	
	
	/**
	 * Rebuilds the account list on every call, and each mode applies its own default-flag rule.
	 * Callers use this as a refresh, so repeated calls query the system again each time.
	 */
	public final List<ContactAccount> getContactAccounts() {
		if (CoreConfig.DEBUG) {
			Log.d(logTag, "AccountController - getContactAccounts, mode="+mode);
		}

		switch (mode) {
		case MODE_NATIVE:
			accounts = getSyncAdapterAccount();
			break;
			
		case MODE_RAWCONTACTS:				
			accounts = AccountTools.getSyncContactsAccounts(context, configName, false, contactAccountComponents, accountMode);
			// Multi-account mode has no implicit target, so any default flag loaded with the
			// accounts is cleared.
			clearDefaultFlags();
			break;
			
		case MODE_DEFAULT:
			accounts = AccountTools.getSyncContactsAccounts(context, configName, false, contactAccountComponents, accountMode);			
			// The default flag is set before the single-account pass, which needs it to pick a new
			// single account when prefs hold none.
			ensureDefaultAccount();
			
			if (accountMode == AccountMode.SINGLE_ACCOUNT) {
				if (setSingleAccount()) {
					// single account has changed, notify listener (if any) that something has changed
					if (listener != null) {
						if (debug) Log.d(logTag, "AccountController - getContactAccounts: single account has changed. Notify listener.");
						listener.onAccountsChanged();
					}
				}
			} 
			
			break;
		}
		
		if (debug) Log.d(logTag, "AccountController - getContactAccounts: found accounts #"+ (accounts == null ? -1 : accounts.size()));
		
		if (CoreConfig.DEBUG && accounts != null) {
			for (ContactAccount account : accounts) {
				Log.v(logTag, "AccountController - getContactAccounts: account = "+ account.toStringEx());
			}
		}		
		return accounts;
	}	
	
	/**
	 * Return the list of slave accounts for this device.
	 * An account without manufacturer is skipped when another account of the same type exists for this device's manufacturer and model.
	 */
	public final List<ContactAccount> getSlaveContactAccounts() {
		String manufacturerName = DeviceTools.normalize(DeviceTools.getManufacturerName());
		String modelName = DeviceTools.normalize(DeviceTools.getModel());
		List<ContactAccount> slavesAccounts = new ArrayList<ContactAccount>();
		
		for (ContactAccount contactAccount : contactAccountComponents) {
			// the account can be destined of this device
			if (AccountTools.isAccountForThisDevice(contactAccount, manufacturerName, modelName)) {
				// Only selected slave account
				if (contactAccount.isSlave()) {
					// A generic entry with no manufacturer yields to a manufacturer and model
					// entry of the same type, so each type gets at most the device-specific one.
					if (TextUtils.isEmpty(contactAccount._manufacturer) && AccountTools.isManufacturerModelExistForType(contactAccountComponents, contactAccount.type, manufacturerName, modelName)) {
						if (debug) Log.d(logTag, "AccountController - getSlaveContactAccounts: skip account because there is another account where the manufacturer is the same "+ contactAccount);
					} else slavesAccounts.add(contactAccount);
				}
			}
		}
		
		return slavesAccounts;		
	}
	
	/**
	 * SyncAdapter mode
	 * @return list of accounts for the 'native' android type
	 */
	private List<ContactAccount> getSyncAdapterAccount() {		
		
		List<ContactAccount> listSyncContactAccount = new ArrayList<ContactAccount>(1);
		try {
			// get account type from private preferences
			String accountType = null;
			// The type comes only from the account saved under NATIVE_ACCOUNT. Without a saved
			// account nothing is looked up.
			ContactAccount accountFromPref = AccountTools.loadContactAccountFromPrefs(context, configName, AccountInPrefs.NATIVE_ACCOUNT);			
			if (accountFromPref != null) {
				accountType = accountFromPref.type;
				syncAdapterAccount = accountFromPref;
			}
			
			if (accountType != null) {				
				String name = null;				
				// Without GET_ACCOUNTS the result stays empty, but the account loaded from prefs
				// is still kept in syncAdapterAccount.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					Log.e(logTag, "AccountController - getSyncAdapterAccount: GET_ACCOUNTS not PERMISSION_GRANTED ");
				} else {
				
					Account[] accountList = AccountManager.get(context).getAccountsByType(accountType);
					// When several accounts share the type, the first one returned is used.
					if (accountList.length > 0) name = accountList[0].name;
					
					if (name == null) {
						// none found by type: scan all accounts for the type
						accountList = AccountManager.get(context).getAccounts();
						for (Account account : accountList) {
							if (account.type.equals(accountType)) {
								// this one is our account
								name = account.name;
								break;
							}
						}
					}
					
					// This branch does not see a null account from prefs, since prefs set
					// syncAdapterAccount above. It only applies when the field was null and prefs
					// held nothing.
					if (syncAdapterAccount == null) {
						// first time: scan accounts to find a type/name pair
						if (name != null)  {
							syncAdapterAccount = new ContactAccount(context, name, accountType);							
							if (debug) Log.d(logTag, "AccountController - getSyncAdapterAccount: account newly created: "+syncAdapterAccount);
						} else {
							if (debug) Log.d(logTag, "AccountController - getSyncAdapterAccount: still no accounts found.");
						}
					} else {
						// there was an account before
						if (name == null) {
							// the account has been deleted
							if (debug) Log.d(logTag, "AccountController - getSyncAdapterAccount: account has been deleted");
							// The account vanished from the system. Clearing the field and telling
							// SyncManager stops later writes from targeting it.
							syncAdapterAccount = null;
							Log.w(logTag, "AccountController - onAccountsUpdated: account deleted, clear sync infos.");
							DeviceServiceApi.sendCommand(context, "SyncManager", "service.sync.SyncManager.accountupdated");
							
						} else {
							// the account still exists
							syncAdapterAccount = new ContactAccount(context, name, accountType);
							if (debug) Log.d(logTag, "AccountController - getSyncAdapterAccount: no change, account still exist: "+syncAdapterAccount);
						}						
					}

					if (syncAdapterAccount != null) {
						listSyncContactAccount.add(syncAdapterAccount);
					}
				}
			} else {
				if (CoreConfig.DEBUG) Log.w(logTag, "AccountController - getSyncAdapterAccount: account NOT yet defined.");
			}
		} catch (Exception e) {
			Log.e(logTag, "AccountController - getSyncAdapterAccount: Exception ", e);
		}

		return listSyncContactAccount;
	}
	
	/**
	 * Single account mode
	 * Get account saved in application prefs
	 * If found, make sure the account still exists 
	 * Parse all accounts for this mode
	 * Set the default account to the single account.
	 * Disable all other accounts
	 * @return true if single account has changed, false otherwise
	 */
	private boolean setSingleAccount() {
		
		boolean changed = false;
		boolean bFound = false;

		if (debug) Log.d(logTag, "AccountController - setSingleAccount");
		
		// get account type from private preferences
		ContactAccount defaultAccount = AccountTools.loadContactAccountFromPrefs(context, configName, AccountInPrefs.SINGLE_ACCOUNT);
		
		if (defaultAccount != null) {
			// make sure the account still exist on the system							
			for (ContactAccount account : accounts) {
				// Relies on ContactAccount.equals to match the saved entry against the live list.
				if (account.equals(defaultAccount)) {
					bFound = true;
					Log.i(logTag, "AccountController - setSingleAccount: account still exist = "+defaultAccount);
					
					// tag the account as the single one						
					account.isDefault = true;
					
					defaultAccount = account;
					break;
				}
			}
			
			if (!bFound) {
				Log.w(logTag, "AccountController - setSingleAccount: single account in prefs isn't valid anymore = "+defaultAccount);
				// don't return here and keep checking Accounts
				// (case of multiple contacts account)
				defaultAccount = null;
				
				// since this account does not exist anymore, clear current settings
				AccountTools.saveContactAccountToPrefs(context, configName, null, AccountInPrefs.SINGLE_ACCOUNT);
			}
		}
		
		ContactAccount singleDefaultAccount = null;
		// scan for a default account. If there is none but only one account, this account is the single one
		for (ContactAccount account : accounts) {
			// The saved single account is skipped. Every other account is either promoted, when
			// none is chosen yet, or marked excluded.
			if (!account.equals(defaultAccount)) {
				if (defaultAccount == null && account.isDefault) {

					singleDefaultAccount = account;

					Log.i(logTag, "AccountController - setSingleAccount: found new single contact account - "+singleDefaultAccount);							
					
					// mark new account in prefs								
					AccountTools.saveContactAccountToPrefs(context, configName, singleDefaultAccount, AccountInPrefs.SINGLE_ACCOUNT);
					
					changed = true;
					
					defaultAccount = account;
					
				} else if (defaultAccount == null && accounts.size() == 1) {

					singleDefaultAccount = account;

					Log.i(logTag, "AccountController - setSingleAccount: only 1 account - set as new single contact account - "+singleDefaultAccount);							
					
					// mark new account in prefs								
					AccountTools.saveContactAccountToPrefs(context, configName, singleDefaultAccount, AccountInPrefs.SINGLE_ACCOUNT);
					
					changed = true;
					defaultAccount = account;
				} else 
					// an account not the single one
					// set it excluded (except if it is the same account)
					account.excluded = true;
			}
		}						
		
		accounts.clear();
		if (defaultAccount != null) {
			accounts.add(defaultAccount);
		} else {
			Log.e(logTag, "AccountController - setSingleAccount: no default account found whereas SingleAccount is set");
		}

		// Reports a change whenever the saved account was absent or invalid, even if nothing new
		// was chosen.
		if (!bFound) changed = true;
		
		return changed;
	}

	/**
	 * Clear default flags
	 */
	private void clearDefaultFlags() {
		if (accounts != null && accounts.size() > 0) {
			for (ContactAccount account : accounts)				
				account.isDefault = false;
		}
	}
	
	/**
	 * Ensure defaultFlag is set for at least one account 
	 */
	private void ensureDefaultAccount() {
		if (accounts != null && accounts.size() > 0) {
			boolean hasDefaultFlagged = false;
			for (ContactAccount account : accounts) {
				if (account.isDefault && !account.excluded) {
					hasDefaultFlagged = true;
					break;
				}
			}
			if (!hasDefaultFlagged) {
				for (ContactAccount account : accounts) {
					if (!account.excluded) {
						account.isDefault = true;
						break;
					}
				}
			}
		}		
	}

	
	// Preload of accountServerId list, so that server ids are not read one by one in a loop
	private final void preloadAccountServerIds() {
		if (debug) Log.d(logTag, "AccountController - preloadAccountServerIds");		
		
		List<ContactAccount> list = getContactAccounts();
		serverIdAccounts = new HashMap<String, ContactAccount>(list.size());
		slaveAccountsByType = new HashMap<String, ContactAccount>(list.size());
		
		// Get all server ids in one time
		Map<String, String> mapIds = BMapping.getServerIds(context, 1);
		
		for (ContactAccount contactAccount : list) {
			// Server Id
			String serverId = mapIds.get(String.valueOf(AccountTools.getAccountLocalId(contactAccount)));
			if (debug) Log.d(logTag, "AccountController - preloadAccountServerIds: name="+contactAccount.name+", type="+contactAccount.type+", serverId="+serverId);		
			
			if (serverId != null) {
				serverIdAccounts.put(serverId, contactAccount);
			} else if (contactAccount.isSlave()) {
				slaveAccountsByType.put(contactAccount.getType(), contactAccount);
			}			
		}		
	}	
	
	/**
	 * Only serverIdAccounts is cleared. That alone triggers a full reload on the next lookup,
	 * which also rebuilds slaveAccountsByType.
	 */
	public final void resetAccountServerIds() {
		if (debug) Log.d(logTag, "AccountController - resetAccountServerIds");
		serverIdAccounts = null;
	}
		
	/**
	 * Linear scan with exact, case-sensitive name and type matching. When nothing matches, a slave
	 * type still resolves to "0".
	 */
	final public String getAccountServerId(String name, String type) {
		String localServerId = null;
		
		
		if (serverIdAccounts == null) {
			// Create the Map of AccountServerId
			if (debug) Log.d(logTag, "AccountController - getAccountServerId: regenerate the list.");
			preloadAccountServerIds();
		}
		
		if (serverIdAccounts != null) {
			
			for (Entry<String, ContactAccount> accountServerId : serverIdAccounts.entrySet()) {
				if (accountServerId != null) {
					String serverId = accountServerId.getKey();
					ContactAccount acc = accountServerId.getValue();
					
					if (acc.name != null
							&& acc.type != null
							&& acc.name.equals(name)
							&& acc.type.equals(type)) {
						
						localServerId = serverId;
						break;
					}
				}			
			}
		}
		
		if (localServerId == null 
				&& slaveAccountsByType != null
				&& slaveAccountsByType.get(type) != null) {
			
			// fake account because slave
			localServerId = "0";
		}
		
		return localServerId;
	}
	
	/**
	 * Get a writable / valid Account (existing and not excluded for writing).
	 * Must ne used by Contact Controller before any writing operation to get a writable Account.
	 * 
	 * @param accountServerId : ie. Server Id provided by PM server
	 * @return the Account corresponding to the requested server id, the sync adapter account in Native mode, or the default account
	 * @throws PIMException if Account is not valid for Write, or does not exists
	 */
	public final ContactAccount getWritableAccount(String accountServerId) throws PIMException {
		if (debug) Log.d(logTag, "AccountController - getWritableAccount, mode="+mode);
		ContactAccount writeAccount = null;
		
		switch (mode) {
		case MODE_NATIVE:
			writeAccount = this.syncAdapterAccount;			
			break;
			
		case MODE_RAWCONTACTS:
			if (accountServerId == null) throw new PIMException("Contact has no sync account server ID", 12);
			
			if (debug) Log.d(logTag, "AccountController - getServerIdAccount - Server Id = "+accountServerId);
			if (serverIdAccounts == null) {
				// Create the Map of AccountServerId
				if (debug) Log.d(logTag, "AccountController - getServerIdAccount - Preloading Map of AccountServerId...");				
				preloadAccountServerIds();
			}
			
			if (serverIdAccounts != null) {
				if (debug) Log.d(logTag, "AccountController - getServerIdAccount - Mapof AccountServerId loaded." );
				writeAccount = serverIdAccounts.get(accountServerId);
			} else
				if (debug)  Log.d(logTag, "AccountController - getServerIdAccount - Map of AccountServerId is null.");
			
			// Account does not exist OR is excluded / read only for writing
			if(writeAccount == null) throw new PIMException("Contact has unknown sync account server ID", 12);
			else if(writeAccount.readOnly) throw new PIMException("Contact Account is read only, so Contact has incorrect sync account server ID", 12);
			break;
			
		case MODE_DEFAULT:
			writeAccount = getDefaultAccount();			
			break;
		}
		
		return writeAccount;
	}	
	
	
	/**
	 * Non-null only in MODE_NATIVE.
	 */
	final public ContactAccount getAdapterSyncAccount() {
		if (debug) Log.d(logTag, "AccountController - getAdapterSyncAccount");
		
		ContactAccount contactAccount = null;
		switch (mode) {
		case MODE_NATIVE:
			contactAccount = this.syncAdapterAccount; 
			break;
		}
		
		return contactAccount;
	}
	
	/**
	 * Get the first valid account flagged "isDefault" OR "isForceToTarget" and not "excluded"
	 * 
	 * @return Default or ForceToTarget Account
	 */
	public final ContactAccount getDefaultAccount() {
		
		// Cached once found. Later changes to flags or the list do not change the returned
		// account.
		if (defaultAccount == null && accounts != null) {
			
			defaultAccount = null;
			// iterate through the list to find the default account
			for (ContactAccount contactAccount : accounts) {
				if ((contactAccount.isDefault || contactAccount.isForceToTarget()) && !contactAccount.excluded) {
					defaultAccount = contactAccount;
					break;
				}
			}
		} 	
		
		return defaultAccount;
	}
	
	/**
	 * Return the list of all excluded ContactAccounts found in the account spec
	 */
	public final List<ContactAccount> getExcludedAccounts() {
		List<ContactAccount> excludedAccounts = new ArrayList<ContactAccount>();
		
		// Throws in MODE_NATIVE, where the spec list is never loaded.
		for (ContactAccount contactAccount : contactAccountComponents) {						
			if (contactAccount.excluded) {
				excludedAccounts.add(contactAccount);
			}
		}
		
		return excludedAccounts;
	}
	
	/**
	 * Enable Contact auto sync for Android native mode (set Syncable)
	 * Has no effect in other modes
	 */
	public final void enableAutoSync(boolean bEnable, boolean bForce, int syncMode) {
		if (debug) Log.d(logTag, "AccountController - enableAutoSync, mode="+mode);
		
		// Only syncMode 2 has any effect.
		boolean bSyncable = syncMode == 2;
		
		if (bSyncable && (mode == AccountControllerMode.MODE_NATIVE)) {
			// Android native
			// by nature we must have only one account type and thus one
			// account. If this account does not exist, there is a problem
			
			getContactAccounts(); // update state
			
			if (syncAdapterAccount == null) {
				Log.w(logTag, "AccountController - enableAutoSync: no sync adapter account.");
			} else {
				syncAdapterAccount.enableAutoSync(bEnable);
				// Auto-sync follows bEnable, but the syncable flag follows bForce.
				syncAdapterAccount.enableSyncable(bForce);
			}
		}
	}
	
	/**
	 * Check whether auto sync is enabled for the sync adapter account
	 */
	public final boolean isAutoSyncEnabled() {
		boolean bRet = false;
		
		if (syncAdapterAccount != null) {
			bRet = syncAdapterAccount.autoSyncEnabled();
		}
		if (debug) Log.d(logTag, "AccountController - autoSyncEnabled bRet "+bRet);
		
		return bRet;
	}
	
	/**
	 * Save Account list (or account) in prefs
	 */
	public final boolean setContactAccounts(List<ContactAccount> listContactAccounts) {
		boolean bRet = false;
		
		if (listContactAccounts != null && listContactAccounts.size() > 0) {
			
			switch(mode) {
			case MODE_NATIVE:
				// Native mode holds exactly one account, so any other list size is rejected.
				if ( listContactAccounts.size() == 1 && listContactAccounts.get(0) != null ) {
					AccountTools.saveContactAccountToPrefs(context, configName, listContactAccounts.get(0), AccountInPrefs.NATIVE_ACCOUNT);
					bRet = true;
					if (debug) Log.d(logTag, "AccountController - setContactAccounts: "+String.valueOf(listContactAccounts.get(0)));
				} else {
					Log.e(logTag, "AccountController - setContactAccounts MODE_NATIVE invalid parameters ");
				}
				break;
				
			case MODE_RAWCONTACTS:
				bRet = true;
				AccountTools.saveListContactAccountToPrefs(context, configName, listContactAccounts, AccountInPrefs.MULTI_ACCOUNT);
				if (debug) Log.w(logTag, "AccountController - setContactAccounts MODE_RAWCONTACTS");
				break;
			case MODE_DEFAULT:
				bRet = true;
				AccountTools.saveListContactAccountToPrefs(context, configName, listContactAccounts, AccountInPrefs.MULTI_ACCOUNT);
				if (debug) Log.w(logTag, "AccountController - setContactAccounts MODE_DEFAULT");
			}			
		}
		
		if (debug) Log.d(logTag, "AccountController - setContactAccounts bRet "+bRet);
		return bRet;
	}
	
	public final void clearPrefs() {
		AccountTools.cleanPrefs(context, configName);
	}
	
	/**
	 * Request sync for a contact authority.
	 * @param sAuthority : Name of the contact authority
	 * @param waitComplete: block the method on the effective contact syncadapter start
	 */
	final public boolean requestSync(String sAuthority, boolean waitComplete) {
		boolean bRet = false;

		// The key string must stay unchanged, because the sync adapter reads it as the same extra
		// name.
		final String PARAM_EMPTY_SYNC = "exmpty_sync";

        Bundle syncBundle = new Bundle();
        syncBundle.putBoolean(PARAM_EMPTY_SYNC, true);
        syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        
        ContactAccount syncAccount = getAdapterSyncAccount();
        if (syncAccount != null) {
	    	if (debug) Log.d(logTag, "AccountController - requestSync - sAuthority " + sAuthority +"start requestSync PARAM_EMPTY_SYNC");

	        Account newAccount = new Account(syncAccount.name, syncAccount.type);			        
			boolean bAlreadySyncingContact = ContentResolver.isSyncActive(newAccount, sAuthority);
								
			// An active sync is not requested again, and false is returned.
			if (!bAlreadySyncingContact) { // no need to resync the contact (single account)
				if (CoreConfig.DEBUG) Log.d(logTag,"AccountController - requestSync - requestSync for "+sAuthority);
				
				ContentResolver.requestSync(newAccount, sAuthority, syncBundle);
				// With waitComplete, the loop below blocks the calling thread with no timeout
				// until the sync becomes active, polling every 250 ms. If the sync never starts,
				// it never returns.
				Thread.yield();
				
				if (waitComplete) {		
					waitRequestSync(newAccount, sAuthority, true);
				}
				bRet = true;
			}
        } else {
        	Log.e(logTag, "AccountController - requestSync - invalid syncContactAccount.");
        }
		
		return bRet;
	}
	
	/**
	 * Blocks until the sync of the account for the authority has started
	 * @param a_Account
	 * @param sAuthority
	 * @param a_CheckStarted
	 */
	private static boolean waitRequestSync(Account a_Account, String sAuthority, boolean a_CheckStarted) {
		if (CoreConfig.DEBUG) Log.v(logTag, "AccountController - waitRequestSync - a_CheckStarted "+ a_CheckStarted);
			
		boolean bDone = false;
		
		if (a_CheckStarted) {
			bDone = false;
		} else {
			bDone = true;
		}

		// blocking wait
		boolean bCurrent = false;
		while (!bDone) {
			bCurrent = ContentResolver.isSyncActive(a_Account, sAuthority);
			if (bCurrent == a_CheckStarted) {
				bDone = true;
			} else {
				// wait a little before recheck
				try{
					Thread.sleep(250);
				} catch (Exception e) {
					Log.e(logTag, "AccountController - waitRequestSync ", e);		
				}
			}
		}
		
		return true;	
	}
	
	/**
	 * Find an Accound with corresponding account name and type
	 * @return Contact Account found for the account name and type
	 */
	public final ContactAccount getContactAccount(String accountName, String accountType)
	{
		ContactAccount contactAccountFound = null;
		if (accounts == null) 
		{
			Log.w(logTag, "AccountController - getContactAccount: account list is empty, we reload it");
			accounts = getContactAccounts();
		}
		
		if (accounts != null)
		{
			String lowerType = accountType == null ? "" : accountType.toLowerCase();
			String lowerName = accountName == null ? "" : accountName.toLowerCase();
			
			Iterator<ContactAccount> it = accounts.iterator();
			while (it.hasNext()) 
			{
				ContactAccount accountdetail = it.next();
				String type = accountdetail.type == null ? "" : accountdetail.type.toLowerCase();
				String name = accountdetail.name == null ? "" : accountdetail.name.toLowerCase();
				if (TextUtils.equals(lowerType, type))
				{
					if (TextUtils.equals(lowerName, name))
					{
						// contactAccountFound directly if found exact match.
						contactAccountFound = accountdetail;
						break;
					}
					else
					{
						if (contactAccountFound == null)
						{
							contactAccountFound = accountdetail;
						}
					}
				}
			}
			
			if (contactAccountFound == null)
			{
				Log.e(logTag, "AccountController - getContactAccount: account with name = "+ accountName + " and type = "+ accountType + " not found !!!");
			}
		}
		else
		{
			Log.e(logTag, "AccountController - getContactAccount: account list is still empty !!!");
		}
		
		if (contactAccountFound == null)
		{
			contactAccountFound = new ContactAccount(context, accountName, accountType);
		}

		return contactAccountFound;
	}
}
