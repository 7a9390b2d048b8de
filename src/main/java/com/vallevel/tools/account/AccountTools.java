/*
 * Builds the list of contact accounts offered for sync and keeps an index-based record of them in
 * a shared preferences file. System accounts from AccountToolsEx are merged with a stored local
 * default account, an optional empty placeholder and account definitions parsed from XML; each
 * definition is checked against the device manufacturer and model, and the matching ones are
 * placed at the head of the list. getSyncContactsAccounts then reconciles that list with the
 * stored record: vanished entries are dropped, survivors are shifted down so indexes stay
 * contiguous, new accounts are appended, and unselected non-slave entries stay out of the result.
 * The single-account kinds (local, single, native) use fixed keys. Lists use keys of the form
 * <kind>_<index><suffix> and are read from index 0 up to the first missing type.
 */
package com.vallevel.tools.account;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;
import com.minonia.syncdrive.android.nab.vox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers and no instance state. Each method that touches preferences builds its
 * own SharedPreferencesManager for the file name it is given, so state is shared between calls
 * only through that file.
 */
public class AccountTools {

    /**
     * Public names for preference files. Every method here takes the file name as a parameter, so
     * the caller decides which file a call reads or writes.
     */
    public static final String MCT_PREFS_FILE_NAME = "accountstoolsmctprefsfile";
    public static final String SYNC_PREFS_FILE_NAME = "accountstoolsprefsfile";

    private static final boolean LOCAL_DEBUG = true;
    private static final String TAG = "AccountTools - ";

    /**
     * Suffixes for the list layout: the entry at index i of a kind is stored as seven keys, each
     * made of "<kind>_<i>" plus one of these suffixes, e.g. "<kind>_2_type" and
     * "<kind>_2_selected". A non-empty type key is what marks an index as holding an entry.
     */
    protected static final String PREFS_SUFIX_NAME = "_name";
    protected static final String PREFS_SUFIX_TYPE = "_type";
    protected static final String PREFS_SUFIX_SELECTED = "_selected";
    protected static final String PREFS_SUFIX_ISDEFAULT = "_isDefault";
    protected static final String PREFS_SUFIX_READONLY = "_readOnly";
    protected static final String PREFS_SUFIX_SLAVE = "_slave";
    protected static final String PREFS_SUFIX_FORCE_TO_TARGET = "_forceToTarget";

    /**
     * Fixed keys for the three single-account kinds: a processed flag that tells whether an
     * account was saved, plus that account's name and type. loadContactAccountFromPrefs and
     * saveContactAccountToPrefs map each kind to one of these triples.
     */
    protected static final String PREFS_LOCAL_ACCOUNT_PROCESSED = "defaccountprocessed";
    protected static final String PREFS_LOCAL_ACCOUNT_NAME = "defaccountname";
    protected static final String PREFS_LOCAL_ACCOUNT_TYPE = "defaccounttype";
    protected static final String PREFS_SINGLE_ACCOUNT_PROCESSED = "singleaccountprocessed";
    protected static final String PREFS_SINGLE_ACCOUNT_NAME = "singleaccountname";
    protected static final String PREFS_SINGLE_ACCOUNT_TYPE = "singleaccounttype";
    protected static final String PREFS_NATIVE_ACCOUNT_PROCESSED = "nativeaccountprocessed";
    protected static final String PREFS_NATIVE_ACCOUNT_NAME = "nativeaccountname";
    protected static final String PREFS_NATIVE_ACCOUNT_TYPE = "nativeaccounttype";

    

    /**
     * Returns the accounts to sync for the given mode and keeps the stored list for that mode's
     * prefs kind in step with the accounts now available. It loads the stored list first and
     * builds the current list with getContactsAccounts. When nothing is stored, the current list
     * is saved and returned whole. Otherwise the stored list is reconciled, and only its
     * non-excluded entries are returned, as new ContactAccount objects. Both paths end in
     * retrieveAccountsDataDescriptor.
     */
    public static List<ContactAccount> getSyncContactsAccounts(final Context context, String prefsName,
            final boolean addEmpty, final List<ContactAccount> accountsFromXml, ContactAccountParserConfig.AccountMode mode) {

        // The kind is the prefix of every list key read and written below; RW_ACCOUNT and
        // SINGLE_ACCOUNT modes share the same keys.
        ContactAccount.AccountInPrefs prefAccount = getAccountInPrefs(mode);

        List<ContactAccount> syncContactsAccountsResult = new ArrayList<ContactAccount>();
        // Loaded entries already carry excluded = true when they were stored unselected and are
        // not slaves, so they stay out of the result even if the device still offers them.
        List<ContactAccount> syncContactsAccountsFromPref = loadListContactAccountFromPrefs(context, prefsName, prefAccount);

        // The contains checks below compare this freshly built list with the stored one through
        // ContactAccount.equals.
        List<ContactAccount> contactAccounts = getContactsAccounts(context, prefsName, addEmpty, accountsFromXml, mode);

        // A stored list that is null or empty is handled as a first run by the else branch.
        if (syncContactsAccountsFromPref != null && syncContactsAccountsFromPref.size() != 0) {
            ContactAccount.AccountInPrefs prefAccountSync = prefAccount;
            SharedPreferencesManager prefSyncTools = new SharedPreferencesManager(context, prefsName);
            // i walks the old stored indexes and kept counts the survivors. Because the loaded
            // list has no gaps, i is each entry's stored index.
            int i = 0;
            int kept = 0;

            for (ContactAccount contactAccount : syncContactsAccountsFromPref) {
                // A stored entry the device no longer offers is flagged excluded and all seven of
                // its keys are removed, which leaves a gap at index i for later survivors to fill.
                // Example: stored [A, B, C] with B gone removes index 1, then C moves from 2 to 1.
                if (contactAccounts.contains(contactAccount) == false) {
                    contactAccount.excluded = true;
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_name");
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_type");
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_selected");
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_isDefault");
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_readOnly");
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_slave");
                    prefSyncTools.remove(prefAccountSync + "_" + i + "_forceToTarget");
                    prefSyncTools.commit();
                    Log.d(CoreConfig.logTag, "AccountTools - getSyncContactsAccounts, remove from pref contactAccount.name " + contactAccount.toStringEx());
                }
                else {
                    // Kept entries are moved down so the stored indexes stay contiguous.
                    if (kept != i) {
                        // kept never exceeds i, and the target slot was already emptied or moved.
                        // The kept != i test is required because moving an entry onto its own
                        // index would delete it.
                        moveAccountInPrefs(prefSyncTools, prefAccountSync, i, kept);
                        prefSyncTools.commit();
                    }
                    kept++;
                }
                i++;
            }

            // New entries go after the last kept index. For example, with 3 kept entries
            // (0..2), the first new account is written at index 3.
            int indexPosition = kept - 1;
            // Newcomers are appended to the loaded list too, so they land in the result below;
            // their excluded flag is whatever the current list gave them.
            for (ContactAccount contactAccount : contactAccounts) {
                if (syncContactsAccountsFromPref.contains(contactAccount) == false) {
                    // The index only advances when the add succeeds, so the keys written always
                    // go to the next free prefs index.
                    if (syncContactsAccountsFromPref.add(contactAccount)) {
                        indexPosition++;
                        prefSyncTools.putString(prefAccountSync + "_" + indexPosition + "_name", contactAccount.name);
                        prefSyncTools.putString(prefAccountSync + "_" + indexPosition + "_type", contactAccount.type);
                        prefSyncTools.putBoolean(prefAccountSync + "_" + indexPosition + "_isDefault", contactAccount.isDefault);
                        prefSyncTools.putBoolean(prefAccountSync + "_" + indexPosition + "_readOnly", contactAccount.readOnly);
                        prefSyncTools.putBoolean(prefAccountSync + "_" + indexPosition + "_slave", contactAccount.isSlave());
                        prefSyncTools.putInt(prefAccountSync + "_" + indexPosition + "_forceToTarget", contactAccount.forcetotarget);
                        // A new account's selected flag comes from the
                        // select_all_accounts_by_default resource, not from the account object.
                        prefSyncTools.putBoolean(prefAccountSync + "_" + indexPosition + "_selected", context.getResources().getBoolean(
                              R.bool.select_all_accounts_by_default));
                        Log.d(CoreConfig.logTag, "AccountTools - getSyncContactsAccounts, save contactAccount.name " + contactAccount.name + " contactAccount.type " + contactAccount.type);
                        // Each appended entry is committed on its own, right after its keys are
                        // written.
                        prefSyncTools.commit();
                    }
                    else {
                        Log.e(CoreConfig.logTag, "AccountTools - getSyncContactsAccounts, failed to add contactAccount.name " + contactAccount.name + " contactAccount.type " + contactAccount.type);
                    }
                }
            }

            syncContactsAccountsResult.clear();
            // The result follows the stored index order: surviving stored entries first, then
            // newly appended ones.
            for (ContactAccount contactAccount : syncContactsAccountsFromPref) {
                // accounts stored in prefs but no longer present were marked excluded above
                if (contactAccount.excluded == false) {
                    syncContactsAccountsResult.add(new ContactAccount(contactAccount));
                }
                else {
                    Log.d(CoreConfig.logTag, "AccountTools - getSyncContactsAccounts, add to remove contactAccount.name " + contactAccount.toStringEx());
                }
            }

            contactAccounts = syncContactsAccountsResult;

        }
        else {
            // First run for this kind: every current account is written in list order. When
            // select_all_accounts_by_default is true, reset is false and every entry is stored
            // selected. Otherwise only default accounts are stored selected, and non-default,
            // non-slave ones are also flagged excluded on the returned objects, though they remain
            // in the list.
            saveListContactAccountToPrefsEx(context, prefsName, contactAccounts, prefAccount, !context.getResources().getBoolean(R.bool.select_all_accounts_by_default));
        }

        // Runs on both paths. It removes entries whose type is empty and fills the data descriptor
        // of the rest, changing the list in place.
        retrieveAccountsDataDescriptor(contactAccounts);

        return contactAccounts;

    }

    /**
     * Array form of getContactsAccounts with the empty placeholder included, no XML definitions
     * and RW_ACCOUNT mode. Because there are no definitions, the XML type filter is null and no
     * XML matching runs.
     */
    public static ContactAccount[] getOrderedAccounts(final Context context, String prefsName) {

        List<ContactAccount> contactAccounts = new ArrayList<ContactAccount>(5);

        contactAccounts = getContactsAccounts(context, prefsName, true, null, ContactAccountParserConfig.AccountMode.RW_ACCOUNT);

        ContactAccount[] contactAccountTab = new ContactAccount[contactAccounts.size()];
        contactAccounts.toArray(contactAccountTab);

        return contactAccountTab;
   }

    /**
     * Same as the six-argument form with addSlave true, so definitions flagged excluded remove
     * their matching account.
     */
    public static List<ContactAccount> getContactsAccounts(final Context context, String prefsName, boolean addEmpty,
            final List<ContactAccount> accountsFromXml, final ContactAccountParserConfig.AccountMode mode) {

        return getContactsAccounts(context, prefsName, addEmpty, true, accountsFromXml, mode);
    }

    /**
     * Builds the candidate list in a fixed order: system accounts filtered by the XML types, the
     * stored local account moved to the front, the optional placeholder, a sort, and then XML
     * matching, which can remove entries and prepends its matches.
     */
    public static List<ContactAccount> getContactsAccounts(final Context context, String prefsName, boolean addEmpty,
            boolean addSlave, final List<ContactAccount> accountsFromXml, final ContactAccountParserConfig.AccountMode mode) {
        List<ContactAccount> contactAccounts;

        // Null when no XML definitions are given; it is passed to AccountToolsEx unchanged.
        List<String> accountTypeListFromXML = getAccountTypeListFromXml(context, accountsFromXml);

        contactAccounts = AccountToolsEx.getContactAccountsFromSystem(context, accountTypeListFromXML);

        addLocalAccount(context, prefsName, contactAccounts);

        if (addEmpty) {
            Log.d(CoreConfig.logTag, "AccountTools - getContactAccounts: add empty account.");
            // The placeholder uses fixed name and type strings and is inserted before the sort, so
            // its final position is decided by sAccountComparator.
            contactAccounts.add(0, new ContactAccount(context, "emptyaccountname", "emptyaccounttype", false));
        }

        // The sort runs after the local and empty accounts are inserted at index 0, so they stay
        // on top only if the comparator keeps them there. The XML matches added afterwards are not
        // sorted.
        Collections.sort(contactAccounts, ContactAccount.sAccountComparator);

        // add slave accounts, addAccountFromXml will take also care of account to
        // remove from list
        if (accountsFromXml != null && accountsFromXml.size() > 0) {
            Log.d(CoreConfig.logTag, "AccountTools - getContactAccounts: add accounts from XML.");
            // The list is changed in place. Passing prefsName lets the matcher check for a stored
            // MULTI_ACCOUNT default.
            addAccountFromXml(context, contactAccounts, accountsFromXml, addSlave, mode, prefsName);
        }
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "AccountTools - getContactAccounts: result = " + Arrays.toString(contactAccounts.toArray()));
        }

        return contactAccounts;
    }

    /**
     * Puts the account saved under the LOCAL_ACCOUNT keys at the front of the list and marks it
     * default. Nothing changes when no account was saved or the saved account reports isEmpty.
     */
    private static void addLocalAccount(final Context context, String prefsName, List<ContactAccount> contactAccounts) {
        Log.d(CoreConfig.logTag, "AccountTools - addLocalAccount");
        ContactAccount defaultAccount = loadContactAccountFromPrefs(context, prefsName, ContactAccount.AccountInPrefs.LOCAL_ACCOUNT);
        if (defaultAccount != null && !defaultAccount.isEmpty()) {

            Log.d(CoreConfig.logTag, "AccountTools - addLocalAccount: add default account " + defaultAccount);
            // Only the first equal system entry is removed, so the local account replaces its
            // system copy instead of appearing twice.
            for (Iterator<ContactAccount> it = contactAccounts.iterator(); it.hasNext();) {
                ContactAccount contactAccount = it.next();
                if (contactAccount.equals(defaultAccount)) {
                    Log.d(CoreConfig.logTag, "AccountTools - addLocalAccount: account already found as SyncAdapter. Move to top.");
                    it.remove();
                    break;
                }
            }

            contactAccounts.add(0, defaultAccount);
            // isDefault is set on the object just loaded from prefs, which is a new instance on
            // every call.
            defaultAccount.isDefault = true;
        }
        else {
            Log.i(CoreConfig.logTag, "AccountTools - addLocalAccount: no local account.");
        }
    }

    /**
     * True when some account in the list has the given type (case ignored), a non-null
     * manufacturer equal to the given one (case ignored), and either no model or the given model.
     * Example: an entry with manufacturer "m1" and an empty model matches an "m1" device of any
     * model.
     */
    public static boolean isManufacturerModelExistForType(List<ContactAccount> contactAccounts,
            String type, String manufacturer, String model) {
        for (ContactAccount contactAccount : contactAccounts) {
            // manufacturer and model are compared ignoring upper/lower case
            if (contactAccount.getType() != null && contactAccount.getType().equalsIgnoreCase(type) &&
                    contactAccount._manufacturer != null && contactAccount._manufacturer.equalsIgnoreCase(manufacturer) &&
                    (TextUtils.isEmpty(contactAccount._model) || contactAccount._model.equalsIgnoreCase(model))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first account in contactAccountList whose type equals the definition's type, case
     * ignored. That account is removed and isMatchFound[0] set only when the definition applies to
     * this device; otherwise it is returned still in the list with the flag false. Returns null
     * with the flag false when no account has the type. The one-element array carries the flag
     * back to the caller.
     */
    private final static ContactAccount getAndRemoveAccount(List<ContactAccount> contactAccountList,
            List<ContactAccount> addedAccounts, ContactAccount contactAccountType, String manufacturer, String model,
            boolean[] isMatchFound) {
        // The flag is cleared first, so every return path that does not remove an account reports
        // no match.
        isMatchFound[0] = false;
        if (contactAccountList != null) {
            for (int i = 0; i < contactAccountList.size(); i++) {
                ContactAccount contactAccount = contactAccountList.get(i);
                // Every entry in the list needs a non-null type, because its type is read without
                // a check.
                if (contactAccount.type.equalsIgnoreCase(contactAccountType.getType())) {
                    // found type, but if there is already a manufacturer type added for this one, it is skipped
                    // because its not for this device
                    if (TextUtils.isEmpty(contactAccountType._manufacturer) &&
                            isManufacturerModelExistForType(addedAccounts, contactAccountType.type, manufacturer, model)) {

                        // At the call site addedAccounts is the whole XML list. So a generic
                        // definition with no manufacturer gives way whenever any definition of the
                        // same type targets this device's manufacturer and model.
                        Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: skip account because there is another account where the manufacturer is the same " +
                                contactAccountType);
                        return contactAccount;//found, not for this device
                    }
                    else if (!TextUtils.isEmpty(contactAccountType._manufacturer) &&
                            !contactAccountType._manufacturer.equalsIgnoreCase(manufacturer)) {

                        Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: skip account because manufacturer is not the same " +
                                contactAccountType);
                        return contactAccount;//found, not for this device
                    }
                    else if (!TextUtils.isEmpty(contactAccountType._manufacturer) &&
                            contactAccountType._manufacturer.equalsIgnoreCase(manufacturer) &&
                            !TextUtils.isEmpty(contactAccountType._model) &&
                            !TextUtils.equals(contactAccountType._model, model)) {

                        // Unlike isAccountForThisDevice, this branch compares the model with
                        // TextUtils.equals, which is case-sensitive.
                        Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: skip account because model is not the same " +
                                contactAccountType);
                        return contactAccount;//found, not for this device
                    }
                    else {
                        // Removing the account by index before returning lets the next call find
                        // the next account of the same type, so the caller can take them out one
                        // at a time.
                        contactAccountList.remove(i);
                        isMatchFound[0] = true;
                        return contactAccount;//found
                    }
                }
            }
        }
        return null;//not found     
    }
    
    /**
     * Returns false only when the definition names a manufacturer different from the device's, or
     * names a model different from the device's; case is ignored. Example: manufacturer "m1" with
     * an empty model on an "M1"/"x" device gives true, while model "y" on the same device gives
     * false.
     */
    public static boolean isAccountForThisDevice(ContactAccount contactAccountType,
            String manufacturer, String model) {
        //check manufacturer match (empty manufacturer means is for any device)
        if (!TextUtils.isEmpty(contactAccountType._manufacturer)) {
            // manufacturer is different
            if (!contactAccountType._manufacturer.equalsIgnoreCase(manufacturer) ||
                    //model is different
                    (!TextUtils.isEmpty(contactAccountType._model) && !contactAccountType._model.equalsIgnoreCase(model))) {
                return false;  
            } else {
                // matches man/mod
                Log.d(CoreConfig.logTag, "AccountTools - isAccountForThisDevice: matches man/mod, " + contactAccountType);
            }
        } else {
            //matches no man/mod
            Log.d(CoreConfig.logTag, "AccountTools - isAccountForThisDevice: matches no man/mod, " + contactAccountType);
        }
        return true;
    }

    /**
     * Adds each account in the contacts provider's Settings table that the list does not already
     * hold by name and type (case ignored). Any exception from the query or the row reads is
     * logged and dropped, leaving only the accounts added before it. The cursor is closed on every
     * path.
     */
    private static void addSettingsAccount(final Context context, List<ContactAccount> accountList) {
        Cursor settingsCursor = null;
        // try to get accounts from Settings db table (Contact accounts re created there too)
        if (CoreConfig.verbose) {
            SqlTools.logCall(TAG, "exist query uri=" + ContactsContract.Settings.CONTENT_URI + "", StackTools.getCallerLocation());
        }
        try {
            // Only the two account columns are requested, and they are read back by position 0 and
            // 1.
            settingsCursor = context.getContentResolver().query(ContactsContract.Settings.CONTENT_URI,
                    new String[] { "account_name", "account_type" },
                    null, null, null);
            if (settingsCursor != null) {
                Log.d(CoreConfig.logTag, "AccountTools - addSettingsAccount: Contacts settings --> entries = #" +
                        settingsCursor.getCount());
                // The do/while needs moveToFirst to succeed before the first row is read; the
                // count check skips empty results.
                if (settingsCursor.getCount() > 0 && settingsCursor.moveToFirst()) {
                    do {
                        String accountName = settingsCursor.getString(0);
                        String accountType = settingsCursor.getString(1);

                        ContactAccount accountToAdd = new ContactAccount(context, accountName, accountType);
                        if (addAccountWithNameAndType(accountList, accountToAdd)) {
                            Log.d(CoreConfig.logTag, "AccountTools - addSettingsAccount: add new account, " + accountToAdd);
                        }
                    }
                    while (settingsCursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            //if we cannot get access to Contacts .Settings we have to build with present info
            Log.i(CoreConfig.logTag, "AccountTools - checkAccountIsValid: Exception while querying Contacts settings", e);
        }
        finally {
            if (settingsCursor != null) settingsCursor.close();
        }
    }

    /**
     * Moves the accounts declared in XML that match this device to the top of the given list.
     *
     * @param contactAccounts IN/Out list of built in accounts based on the available accounts types
     *        (exposed in xml and into device) + settings
     */
    public static void addAccountFromXml(final Context context, List<ContactAccount> contactAccounts, final List<ContactAccount> accountsFromXml,
        boolean addSlave, ContactAccountParserConfig.AccountMode mode, String prefsName) {
        // Xmlaccounts collects the matches in XML order. At the end they are prepended to
        // contactAccounts, ahead of the unmatched accounts.
        List<ContactAccount> Xmlaccounts = new ArrayList<ContactAccount>();
        // If either list is null, the method returns and contactAccounts is left unchanged.
        if (contactAccounts == null || accountsFromXml == null) {
            return;
        }

        //get device info
        String man = DeviceTools.normalize(DeviceTools.getManufacturerName());
        // Both device strings go through DeviceTools.normalize before they are compared with the
        // XML values.
        String mod = DeviceTools.normalize(DeviceTools.getModel());

        // When a default is stored for the MULTI_ACCOUNT kind, slave definitions are kept even
        // when no such account exists on the device.
        boolean hasDefaultAccountInPrefs = AccountToolsEx.hasDefaultAccountInPrefs(context, prefsName, ContactAccount.AccountInPrefs.MULTI_ACCOUNT);
        Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: search for manufacturer=" + man + ", model=" + mod);

        if (accountsFromXml.size() > 0) {

            // Accounts from the contacts Settings table join the base list first, so the type
            // matching below can pick them up as well.
            addSettingsAccount(context, contactAccounts);//add Settings Accounts to base list

            //build matches list
            for (ContactAccount contactAccountType : accountsFromXml) {

                boolean isMatchFound = false;
                // Null definitions are skipped and do not change the result.
                if (contactAccountType == null) {

                    continue;
                }
                // With addSlave, a definition flagged excluded only removes its name-and-type twin
                // from the base list and is never added to the matches.
                if (addSlave && contactAccountType.excluded) {
                    removeAccountWithNameAndType(contactAccounts, contactAccountType);
                }
                else {
                    // A definition with a type and no name: every base account of that type that
                    // applies to this device becomes a match.
                    if (TextUtils.isEmpty(contactAccountType.name)) {//type already defined, check if it's for this device
                        boolean[] isMatchFoundWrapper = new boolean[1];

                        ContactAccount account = getAndRemoveAccount(contactAccounts, accountsFromXml, contactAccountType, man, mod, isMatchFoundWrapper);
                        if (account != null) {//type found, we need all the account names for this type
                            do {                                    
                                if (isMatchFoundWrapper[0]) {
                                    // Each match is built from the definition with the
                                    // ContactAccount(ContactAccount) constructor and then given
                                    // the device account's name.
                                    ContactAccount contactAccount = new ContactAccount(contactAccountType);
                                    contactAccount.name = account.name;
                                    Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: add account (type matches) " + contactAccount);
                                    addAccountWithNameAndType(Xmlaccounts, contactAccount);//this is for this device, even if already there
                                } else {
                                    Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: skip account " + account);
                                    // The break is required because getAndRemoveAccount leaves a
                                    // skipped account in the list, so calling it again would
                                    // return the same account forever.
                                    break;//not for this device, continue
                                }
                                account = getAndRemoveAccount(contactAccounts, accountsFromXml, contactAccountType, man, mod, isMatchFoundWrapper);
                            } while (account != null);

                            // Once any account of the type was found, the bare definition itself
                            // is not added, even if none of those accounts applied to this device.
                            continue;//next account
                            
                        } else {//full account not found, match only type
                            // No account of the type exists. The bare definition is kept only when
                            // it targets this device and is either forced to target or is a slave
                            // while a MULTI_ACCOUNT default is stored.
                            isMatchFound = isAccountForThisDevice(contactAccountType, man, mod)
                                    && (contactAccountType.isForceToTarget() || (contactAccountType.isSlave() && hasDefaultAccountInPrefs));                        
                        }
                    } else {//both name and type present in definition, , check if it's for this device
                    
                        // A named definition is matched when it is forced as above; otherwise it
                        // is matched only when an equal account is already in the base list.
                        if (isAccountForThisDevice(contactAccountType, man, mod)) {

                            //force it to be in the final list
                            if (contactAccountType.isForceToTarget() || (contactAccountType.isSlave() && hasDefaultAccountInPrefs)) {
                                isMatchFound = true;
                            }
                            else {

                                // otherwise keep it only if it is already in the list
                                for (ContactAccount contactAccount : contactAccounts) {
                                    if (contactAccountType.equals(contactAccount)) {
                                        Log.d(CoreConfig.logTag, "AccountTools - checkAccountIsValid: account " +
                                                contactAccount + " already exists.");
                                        isMatchFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A match takes the place of its name-and-type twin in the base list.
                    // addAccountWithNameAndType skips duplicates, so two definitions with the same
                    // name and type produce one match.
                    if (isMatchFound) {
                        removeAccountWithNameAndType(contactAccounts, contactAccountType);
                        addAccountWithNameAndType(Xmlaccounts, contactAccountType);
                    }
                }
            }
        } else {
            Log.i(CoreConfig.logTag, "AccountTools - addAccountFromXml: no accounts found in XML.");
        }
        Log.d(CoreConfig.logTag, "AccountTools - addAccountFromXml: # matches from XML = " + Xmlaccounts.size());

        // MULTI_ACCOUNT keeps only the XML matches: the base list is emptied, and every
        // non-default match becomes read-only.
        if (mode == ContactAccountParserConfig.AccountMode.MULTI_ACCOUNT) {
            contactAccounts.clear();
            setMultiAccountReadOnly(Xmlaccounts);
        }

        // Drops base accounts equal to a match so they are not listed twice. The base list is
        // rebuilt only when at least one account survives this filter.
        if (Xmlaccounts.size() > 0) {
            // clear contactAccounts List
            List<ContactAccount> newContactAccounts = new ArrayList<ContactAccount>();
            for (ContactAccount contactAccount : contactAccounts) {
                if (contactAccount != null && isAccountExist(Xmlaccounts, contactAccount) == false) {
                    newContactAccounts.add(contactAccount);
                }
            }

            if (newContactAccounts.isEmpty() == false) {
                contactAccounts.clear();
                contactAccounts.addAll(0, newContactAccounts);
            }
        }
        // The matches go first, in the order their definitions appear in the XML.
        contactAccounts.addAll(0, Xmlaccounts);
    }

    /**
     * Linear search using ContactAccount.equals; a null account is never found.
     */
    private static boolean isAccountExist(List<ContactAccount> list, ContactAccount account) {
        if (account != null) {
            for (ContactAccount contactAccount : list) {
                if (account.equals(contactAccount)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a new ContactAccount built from accountToAdd unless the list already has one with the
     * same name and type, case ignored; returns whether it added. Entries already in the list need
     * non-null name and type, because both are read without a check.
     */
    private static boolean addAccountWithNameAndType(List<ContactAccount> contactAccounts, ContactAccount accountToAdd) {
        for (ContactAccount accountFromList : contactAccounts) {
            if (accountFromList.name.equalsIgnoreCase(accountToAdd.name) &&
                    accountFromList.type.equalsIgnoreCase(accountToAdd.type)) {
                return false;//account already in list
            }
        }
        //not found, add it
        Log.d(CoreConfig.logTag, "AccountTools - addAccountWithNameAndType - adding " + accountToAdd);
        contactAccounts.add(new ContactAccount(accountToAdd));
        return true;
    }

    /**
     * Removes at most one account: the first whose name and type equal the definition's, case
     * ignored.
     */
    private static void removeAccountWithNameAndType(List<ContactAccount> contactAccounts, ContactAccount contactAccountType) {
        for (ContactAccount contactAccount : contactAccounts) {
            if (contactAccount.name.equalsIgnoreCase(contactAccountType.name) &&
                    contactAccount.type.equalsIgnoreCase(contactAccountType.type)) {
                Log.d(CoreConfig.logTag, "AccountTools - removeAccountWithNameAndType - remove " + contactAccountType);
                contactAccounts.remove(contactAccount);
                // Stopping right after the removal keeps the for-each iterator from moving on over
                // a list changed under it, which could throw ConcurrentModificationException.
                break;
            }
        }
    }

    /*
     * return local identifier of the account
     */
    public static int getAccountLocalId(ContactAccount account) {

        // The id is only as stable as ContactAccount.hashCode for this account.
        return account.hashCode();
    }

    /**
     * Returns the first account whose hashCode, widened to long, equals clientId, or null if there
     * is none. Example: an account with hashCode -7 matches clientId -7L.
     */
    public static ContactAccount getClientIdAccount(List<ContactAccount> contactAccounts, Long clientId) {

        Long deviceAccountId = 0L;

        if (contactAccounts != null && contactAccounts.size() > 0) {
            for (ContactAccount contactAccount : contactAccounts) {
                deviceAccountId = (long) getAccountLocalId(contactAccount);
                Log.d(CoreConfig.logTag, "AccountTools - getClientIdAccount: name=" + contactAccount.name + ", type=" + contactAccount.type + ", clientId=" + deviceAccountId + " to be compared with " + clientId);
                // deviceAccountId is unboxed for the comparison, so the values are compared, not
                // the Long objects.
                if (deviceAccountId == clientId.longValue()) {
                    return contactAccount;
                }
            }
        }
        else {
            Log.d(CoreConfig.logTag, "AccountTools - getClientIdAccount - empty list ");
        }
        Log.d(CoreConfig.logTag, "AccountTools - getClientIdAccount - client Id not found, " + clientId);
        return null;
    }

    /**
     * Works on the list in place. i only advances past kept entries, because a removal shifts the
     * next entry into slot i. Example: types [a, empty, empty, b] lose both empty entries, and
     * only a and b get descriptors.
     */
    public static void retrieveAccountsDataDescriptor(List<ContactAccount> accounts) {
        int i = 0;
        for (i=0; i < accounts.size();) {
            
            if (TextUtils.isEmpty(accounts.get(i).type)) {
                accounts.remove(i);
            } else {
                accounts.get(i).setFullDataDescriptor();
                i++;
            }
        }
    }
    
    /**
     * Reads one stored account of a single-account kind. The account is built only when the
     * processed flag is stored as true; otherwise null is returned. Any other kind, such as the
     * list kind MULTI_ACCOUNT, logs an error and returns null.
     */
    public static ContactAccount loadContactAccountFromPrefs(Context context, String fileName,
            ContactAccount.AccountInPrefs kind) {
        ContactAccount contactAccount = null;
        Log.d(CoreConfig.logTag, "AccountTools - loadContactAccountFromPrefs, for kind " + kind);
        SharedPreferencesManager prefSyncTools = new SharedPreferencesManager(context, fileName);
        String accountProcessed = null;
        String accountName = null;
        String accountType = null;

        switch (kind) {
            case LOCAL_ACCOUNT:
                accountProcessed = PREFS_LOCAL_ACCOUNT_PROCESSED;
                accountName = PREFS_LOCAL_ACCOUNT_NAME;
                accountType = PREFS_LOCAL_ACCOUNT_TYPE;
                break;
            case SINGLE_ACCOUNT:
                accountProcessed = PREFS_SINGLE_ACCOUNT_PROCESSED;
                accountName = PREFS_SINGLE_ACCOUNT_NAME;
                accountType = PREFS_SINGLE_ACCOUNT_TYPE;
                break;
            case NATIVE_ACCOUNT:
                accountProcessed = PREFS_NATIVE_ACCOUNT_PROCESSED;
                accountName = PREFS_NATIVE_ACCOUNT_NAME;
                accountType = PREFS_NATIVE_ACCOUNT_TYPE;
                break;
            default:
                Log.e(CoreConfig.logTag, "AccountTools - loadContactAccountFromPrefs: unknown kind " + kind);
                return contactAccount;
        }
        
        // A true processed flag with a missing name or type still produces an account, built from
        // the null values returned by getString.
        if (prefSyncTools.getBoolean(accountProcessed, false)) {
            contactAccount = new ContactAccount(context, prefSyncTools.getString(accountName, null),
                    prefSyncTools.getString(accountType, null), false);
        }
        
        Log.d(CoreConfig.logTag, "AccountTools - loadFromPrefs, for kind " + kind + " = "
                + (contactAccount == null ? "null" : contactAccount.toStringEx()));
        return contactAccount;
    }

    /**
     * Counterpart of loadContactAccountFromPrefs. Saving null writes processed = false and null
     * name and type, so a later load returns null.
     */
    public static void saveContactAccountToPrefs(Context context, String fileName, ContactAccount contactAccount,
            ContactAccount.AccountInPrefs kind) {
        Log.d(CoreConfig.logTag, "AccountTools - saveContactAccountToPrefs, for kind " + kind + " = "
                + (contactAccount == null ? "null" : contactAccount.toString()));
        
        SharedPreferencesManager prefSyncTools = new SharedPreferencesManager(context, fileName);
        String accountProcessed = null;
        String accountName = null;
        String accountType = null;
        boolean isItem = contactAccount == null ? false : true;
        String name = contactAccount == null ? null : contactAccount.name;
        String type = contactAccount == null ? null : contactAccount.type;

        switch (kind) {
            case LOCAL_ACCOUNT:
                accountProcessed = PREFS_LOCAL_ACCOUNT_PROCESSED;
                accountName = PREFS_LOCAL_ACCOUNT_NAME;
                accountType = PREFS_LOCAL_ACCOUNT_TYPE;
                break;
            case SINGLE_ACCOUNT:
                accountProcessed = PREFS_SINGLE_ACCOUNT_PROCESSED;
                accountName = PREFS_SINGLE_ACCOUNT_NAME;
                accountType = PREFS_SINGLE_ACCOUNT_TYPE;
                break;
            case NATIVE_ACCOUNT:
                accountProcessed = PREFS_NATIVE_ACCOUNT_PROCESSED;
                accountName = PREFS_NATIVE_ACCOUNT_NAME;
                accountType = PREFS_NATIVE_ACCOUNT_TYPE;
                break;
            default:
                Log.e(CoreConfig.logTag, "AccountTools - saveContactAccountToPrefs: unknown kind " + kind);
                return;
        }

        prefSyncTools.putBoolean(accountProcessed, isItem);
        prefSyncTools.putString(accountName, name);
        prefSyncTools.putString(accountType, type);
        prefSyncTools.commit();
    }

    /**
     * Reads the list stored for kind from index 0 upward and stops at the first index whose type
     * is missing or empty, so anything after a gap is never read. This is why
     * getSyncContactsAccounts keeps the indexes contiguous. Missing flags default to false.
     */
    private static List<ContactAccount> loadListContactAccountFromPrefs(Context context, String fileName,
            ContactAccount.AccountInPrefs kind) {
        Log.d(CoreConfig.logTag, "AccountTools - loadListContactAccountFromPrefs, for kind " + kind);
        SharedPreferencesManager syncPreferences = new SharedPreferencesManager(context, fileName);
        List<ContactAccount> contactAccounts = new ArrayList<ContactAccount>();
        int i = 0;
        ContactAccount contactAccount;
        String type;

        do {
            type = syncPreferences.getString(kind + "_" + i + PREFS_SUFIX_TYPE, null);
            if (TextUtils.isEmpty(type) == false) {

                String name = syncPreferences.getString(kind + "_" + i + PREFS_SUFIX_NAME, null);

                contactAccount = new ContactAccount(context, name, type, false);
                // forceToTarget defaults to -1, the same value the reset pass in
                // saveListContactAccountToPrefsEx writes.
                contactAccount.isDefault = syncPreferences.getBoolean(kind + "_" + i + PREFS_SUFIX_ISDEFAULT, false);
                contactAccount.forcetotarget = syncPreferences.getInt(kind + "_" + i + PREFS_SUFIX_FORCE_TO_TARGET, -1);
                contactAccount.readOnly = syncPreferences.getBoolean(kind + "_" + i + PREFS_SUFIX_READONLY, false);
                contactAccount.mSlave = syncPreferences.getBoolean(kind + "_" + i + PREFS_SUFIX_SLAVE, false);
                // An entry is excluded when it was not stored as selected, unless it is a slave; a
                // slave is never excluded here.
                contactAccount.excluded = !syncPreferences.getBoolean(kind + "_" + i + PREFS_SUFIX_SELECTED, false) && !contactAccount.mSlave;
                contactAccounts.add(contactAccount);

                Log.d(CoreConfig.logTag, "AccountTools - loadListContactAccountFromPrefs, for kind " + kind + " = " + fileName + ", " + contactAccount.toStringEx());
            }
            i++;
        } while (TextUtils.isEmpty(type) == false);

        return contactAccounts;
    }

    /**
     * Saves the list for kind in two passes. The first pass counts the stored entries and resets
     * their flags but keeps their names and types. The second pass writes each account at the
     * index that already holds the same name and type, or appends it. Stored entries missing from
     * the list keep their name and type with cleared flags. A null list clears the file.
     */
    protected static void saveListContactAccountToPrefsEx(Context context, String fileName,
            List<ContactAccount> contactAccounts, ContactAccount.AccountInPrefs kind, final boolean reset) {
        SharedPreferencesManager prefSyncTools = new SharedPreferencesManager(context, fileName);

        if (contactAccounts != null) {

            int i = 0;
            String accountType;
            do {
                accountType = prefSyncTools.getString(kind + "_" + i + PREFS_SUFIX_TYPE, null);

                if (TextUtils.isEmpty(accountType) == false) {
                    // reset all accounts to selected = false and isDefault = false and aso.
                    prefSyncTools.putBoolean(kind + "_" + i + PREFS_SUFIX_SELECTED, false);
                    prefSyncTools.putBoolean(kind + "_" + i + PREFS_SUFIX_ISDEFAULT, false);
                    prefSyncTools.putInt(kind + "_" + i + PREFS_SUFIX_FORCE_TO_TARGET, -1);
                    prefSyncTools.putBoolean(kind + "_" + i + PREFS_SUFIX_READONLY, false);
                    prefSyncTools.putBoolean(kind + "_" + i + PREFS_SUFIX_SLAVE, false);
                    // i only advances while entries exist, so it ends as the number of stored
                    // entries: the search bound for findIndex and the first free index.
                    i++;
                }
            }
            while (TextUtils.isEmpty(accountType) == false);

            // The reset is committed before the lookups; findIndex reads only names and types,
            // which the reset leaves untouched.
            prefSyncTools.commit();

            for (ContactAccount contactAccount : contactAccounts) {
                if (contactAccount != null) {
                    // accurate sync by name and type
                    int index = findIndex(kind, i, contactAccount.name, contactAccount.type, prefSyncTools);
                    if (index == -1) {
                        // Writes at the current end and moves the end one further.
                        index = i++;// put it at the end
                    }

                    prefSyncTools.putString(kind + "_" + index + PREFS_SUFIX_NAME, contactAccount.name);
                    prefSyncTools.putString(kind + "_" + index + PREFS_SUFIX_TYPE, contactAccount.type);
                    prefSyncTools.putBoolean(kind + "_" + index + PREFS_SUFIX_ISDEFAULT, contactAccount.isDefault);
                    prefSyncTools.putInt(kind + "_" + index + PREFS_SUFIX_FORCE_TO_TARGET, contactAccount.forcetotarget);
                    prefSyncTools.putBoolean(kind + "_" + index + PREFS_SUFIX_READONLY, contactAccount.readOnly);
                    prefSyncTools.putBoolean(kind + "_" + index + PREFS_SUFIX_SLAVE, contactAccount.isSlave());

                    // With reset, only default accounts are stored selected, and non-default,
                    // non-slave accounts are also flagged excluded on the object passed in.
                    // Without reset, every written account is stored selected.
                    if (reset) {
                        if (contactAccount.isDefault) {
                            // default account is always selected
                            prefSyncTools.putBoolean(kind + "_" + index + PREFS_SUFIX_SELECTED, true);
                        }
                        else {
                            prefSyncTools.putBoolean(kind + "_" + index + PREFS_SUFIX_SELECTED, false);
                            // only sticky account if any have slave = false
                            if (contactAccount.isSlave() == false) {
                                contactAccount.excluded = true;
                            }
                        }
                    }
                    else {
                        prefSyncTools.putBoolean(kind + "_" + index + PREFS_SUFIX_SELECTED, true);
                    }
                    Log.d(CoreConfig.logTag,
                            "AccountTools - saveListContactAccountToPrefsEx, kind = " + kind + " save contactAccount.name " + contactAccount.name
                                    + " contactAccount.type " + contactAccount.type + " in index " + index
                                    + ", slave = " + contactAccount.isSlave() + ", excluded = " + contactAccount.excluded);
                }
            }

            prefSyncTools.commit();
        }
        else { //reset to nothing
            prefSyncTools.clear();
            prefSyncTools.commit();
        }
    }

    /**
     * Saves with reset false, so every account in the list is stored selected and none is flagged
     * excluded.
     */
    public static void saveListContactAccountToPrefs(Context context, String fileName,
            List<ContactAccount> contactAccounts, ContactAccount.AccountInPrefs kind) {
        Log.d(CoreConfig.logTag, "AccountTools - saveListContactAccountToPrefs, for kind " + kind + " = ");

        saveListContactAccountToPrefsEx(context, fileName, contactAccounts, kind, false);
    }

    /**
     * Returns the first index below nbElement whose stored name and type equal the given ones
     * exactly (case-sensitive), or -1 when none does or prefSyncTools is null. The do/while reads
     * index 0 even when nbElement is 0. Example: nbElement 3 checks indexes 0, 1 and 2.
     */
    private static int findIndex(ContactAccount.AccountInPrefs kind, int nbElement, String name, String type, SharedPreferencesManager prefSyncTools) {

        if (prefSyncTools != null) {
            String nameAcc;
            String typeAcc;
            // strict comparison, can't do beter
            int i = 0;
            do {

                nameAcc = prefSyncTools.getString(kind + "_" + i + PREFS_SUFIX_NAME, "");
                typeAcc = prefSyncTools.getString(kind + "_" + i + PREFS_SUFIX_TYPE, "");
                Log.d(CoreConfig.logTag, "AccountTools - findIndex, nameAcc " + nameAcc + " in index " + i);
                if (TextUtils.equals(name, nameAcc) &&
                        TextUtils.equals(type, typeAcc)) {
                    Log.d(CoreConfig.logTag, "AccountTools - findIndex, found return index " +
                            i);
                    return i;
                }
            } while (++i < nbElement);
        }
        return -1;
    }

    /**
     * Clears and commits the named file through a new manager. Each kind stored in a file uses
     * that same file name, so every kind held there is affected.
     */
    public static void cleanPrefs(Context mContext, String fileName) {
        Log.d(CoreConfig.logTag, "AccountTools - cleanPrefs ");
        SharedPreferencesManager prefSyncTools = new SharedPreferencesManager(mContext, fileName);

        prefSyncTools.clear();
        prefSyncTools.commit();
    }

    /**
     * Copies the stored entry at index from to index to, then removes the entry at from.
     */
    private static void moveAccountInPrefs(SharedPreferencesManager prefs, ContactAccount.AccountInPrefs kind, int from, int to) {
        // All values at from are read before any key is removed. The caller must not pass equal
        // indexes, because the removals would then delete the entry just written, and it must
        // commit afterwards.
        prefs.putString(kind + "_" + to + PREFS_SUFIX_NAME, prefs.getString(kind + "_" + from + PREFS_SUFIX_NAME, null));
        prefs.putString(kind + "_" + to + PREFS_SUFIX_TYPE, prefs.getString(kind + "_" + from + PREFS_SUFIX_TYPE, null));
        prefs.putBoolean(kind + "_" + to + PREFS_SUFIX_SELECTED, prefs.getBoolean(kind + "_" + from + PREFS_SUFIX_SELECTED, false));
        prefs.putBoolean(kind + "_" + to + PREFS_SUFIX_ISDEFAULT, prefs.getBoolean(kind + "_" + from + PREFS_SUFIX_ISDEFAULT, false));
        prefs.putBoolean(kind + "_" + to + PREFS_SUFIX_READONLY, prefs.getBoolean(kind + "_" + from + PREFS_SUFIX_READONLY, false));
        prefs.putBoolean(kind + "_" + to + PREFS_SUFIX_SLAVE, prefs.getBoolean(kind + "_" + from + PREFS_SUFIX_SLAVE, false));
        prefs.putInt(kind + "_" + to + PREFS_SUFIX_FORCE_TO_TARGET, prefs.getInt(kind + "_" + from + PREFS_SUFIX_FORCE_TO_TARGET, -1));
        prefs.remove(kind + "_" + from + PREFS_SUFIX_NAME);
        prefs.remove(kind + "_" + from + PREFS_SUFIX_TYPE);
        prefs.remove(kind + "_" + from + PREFS_SUFIX_SELECTED);
        prefs.remove(kind + "_" + from + PREFS_SUFIX_ISDEFAULT);
        prefs.remove(kind + "_" + from + PREFS_SUFIX_READONLY);
        prefs.remove(kind + "_" + from + PREFS_SUFIX_SLAVE);
        prefs.remove(kind + "_" + from + PREFS_SUFIX_FORCE_TO_TARGET);
    }

    /**
     * Maps a parser mode to the prefs kind that stores its list. RW_ACCOUNT shares SINGLE_ACCOUNT,
     * and any mode not listed falls back to MULTI_ACCOUNT.
     */
    private static ContactAccount.AccountInPrefs getAccountInPrefs(ContactAccountParserConfig.AccountMode mode) {
        ContactAccount.AccountInPrefs prefAccount;

        switch (mode) {
            case SINGLE_ACCOUNT:
                prefAccount = ContactAccount.AccountInPrefs.SINGLE_ACCOUNT;
                break;
            case MULTI_ACCOUNT:
                prefAccount = ContactAccount.AccountInPrefs.MULTI_ACCOUNT;
                break;
            case RW_ACCOUNT:
                prefAccount = ContactAccount.AccountInPrefs.SINGLE_ACCOUNT;
                break;
            default:
                prefAccount = ContactAccount.AccountInPrefs.MULTI_ACCOUNT;
        }

        return prefAccount;
    }

    /***
     * Set Multi Account read-only
     */
    private static void setMultiAccountReadOnly(List<ContactAccount> contactAccountTypes) {
        Log.d(CoreConfig.logTag, "AccountTools - setMultiAccountReadOnly");
        // In multi-account mode only default accounts stay writable: readOnly becomes the inverse
        // of isDefault for each non-null entry, overwriting any value the entry already had.
        if (contactAccountTypes != null && contactAccountTypes.size() > 0) {

            for (ContactAccount contactAccountType : contactAccountTypes) {

                if (contactAccountType != null) {

                    if (contactAccountType.isDefault == false) {
                        contactAccountType.readOnly = true;
                    }
                    else {
                        contactAccountType.readOnly = false;
                    }
                    Log.d(CoreConfig.logTag,
                            "AccountTools - setMultiAccountReadOnly  type " + contactAccountType.type + " name "
                                    + contactAccountType.name + " readonly " + contactAccountType.readOnly + " default " +
                                    contactAccountType.isDefault() + " slave " + contactAccountType.isSlave() + " excluded " +
                                    contactAccountType.excluded);
                }

            }
        }

    }

    /**
     * Collects the distinct, valid types named by the XML definitions, lower-cased with the
     * device's default locale, in first-seen order. Returns null rather than an empty list when no
     * definitions are given; a non-empty list whose types are all empty or invalid gives an empty
     * list. Example: types "A", "a", "b" give [a, b].
     */
    private static List<String> getAccountTypeListFromXml(final Context context, final List<ContactAccount> accountsFromXml) {
        List<String> accountTypeListFromXML;
        if (accountsFromXml != null && accountsFromXml.size() > 0) {

            accountTypeListFromXML = new ArrayList<String>(accountsFromXml.size());
            String accountType;

            // fill in with lower-cased, valid and distinct account types
            for (ContactAccount contactAccountType : accountsFromXml) {
                accountType = contactAccountType.type;

                if (TextUtils.isEmpty(accountType) == false) {
                    // Lower-casing before the contains check makes types that differ only in case
                    // collapse into one entry.
                    accountType = accountType.toLowerCase(Locale.getDefault());
                    if (isAccountValid(context, accountType)) {
                        // if we already have the same type don't add it and don't remove it either.
                        if (accountTypeListFromXML.contains(accountType) == false) {
                            accountTypeListFromXML.add(accountType);
                            Log.d(CoreConfig.logTag, "AccountTools - getAccountTypeListFromXml: add account type." +
                                    accountType);
                        }
                        else {
                            Log.i(CoreConfig.logTag, "AccountTools - getAccountTypeListFromXml: skip type " +
                                    accountType);
                        }
                    }
                    else {
                        Log.i(CoreConfig.logTag, "AccountTools - getAccountTypeListFromXml: skikAccount type " +
                                accountType);
                    }
                }

            }
        }
        else {
            Log.i(CoreConfig.logTag, "AccountTools - getAccountTypeListFromXml: empty accountsFromXml.");
            accountTypeListFromXML = null;
        }

        if (CoreConfig.DEBUG) {

            if (accountTypeListFromXML != null) {
                Log.d(CoreConfig.logTag,
                        "AccountTools - getAccountTypeListFromXml: account type list = " + accountTypeListFromXML.toString());

                for (String accountType : accountTypeListFromXML) {
                    Log.d(CoreConfig.logTag,
                            "AccountTools - getAccountTypeListFromXml: account type list = " + accountType);
                }
            }
            else {
                Log.d(CoreConfig.logTag, "AccountTools - getAccountTypeListFromXml: no account type list");
            }
        }

        return accountTypeListFromXML;
   }

    /**
     * Any non-empty type is valid, except the one named by the nab_sync_def_account_type resource
     * (matched ignoring case), which is valid only when matchAuthorityAccount finds a contacts
     * sync adapter for it.
     */
    private static boolean isAccountValid(final Context context, String accountType) {
        boolean isValid = false;
        Log.d(CoreConfig.logTag, "AccountTools - isAccountValid: accountType " + accountType);
        if (TextUtils.isEmpty(accountType) == false) {
            isValid = true;
            if (accountType.compareToIgnoreCase(context.getResources().getString(R.string.nab_sync_def_account_type)) == 0) {
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag,
                            "AccountTools - isAccountValid: accountType " + accountType +
                                    " equals to nab_sync_def_account_type, so check authority");
                }
                // the default account type is only valid when a contacts sync adapter exists for it
                isValid = matchAuthorityAccount(accountType, android.provider.ContactsContract.AUTHORITY);
            }
        }

        return isValid;
    }

    /**
     * Returns true when a registered sync adapter serves authority with accountType, both compared
     * ignoring case. A failure while getting or reading the adapter types is logged and gives
     * false.
     */
    private static boolean matchAuthorityAccount(String accountType, String authority) {
        boolean isMatched = false;
        Log.d(CoreConfig.logTag, "AccountTools - matchAuthorityAccount: accountType " + accountType + " authority " + authority);
        try {
            SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
            ArrayList<SyncAdapterType> syncAdapterTypesAccount = new ArrayList<SyncAdapterType>();

            // we have to divide search with 2 cycles since getSyncAdapterTypes can return accountType with different
            // authority firstly check only contacts and match it with accountType
            for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
                if (authority.equalsIgnoreCase(syncAdapterType.authority)) {
                    syncAdapterTypesAccount.add(syncAdapterType);
                }
            }

            // Returns on the first adapter whose account type matches; if none matches, isMatched
            // stays false.
            for (SyncAdapterType contactsSyncAdapterType : syncAdapterTypesAccount) {
                if (contactsSyncAdapterType.accountType.compareToIgnoreCase(accountType) == 0) {
                    isMatched = true;
                    if (CoreConfig.DEBUG) {
                        Log.i(CoreConfig.logTag, "AccountTools - matchAuthorityAccount: return true accountType with " + authority);
                    }
                    return isMatched;
                }
            }

        }
        catch (Exception ex) {
            Log.i(CoreConfig.logTag, "AccountTools - matchAuthorityAccount: Exception ", ex);
        }
        if (CoreConfig.DEBUG) {
            Log.i(CoreConfig.logTag, "AccountTools - matchAuthorityAccount: return false ");
        }
        return isMatched;
    }

}
