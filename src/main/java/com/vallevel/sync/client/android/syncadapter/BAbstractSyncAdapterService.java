/*
 * Base Android service for a sync adapter, whose account name and type come from the concrete
 * subclass's own manifest meta-data. During onCreate it either adds an AccountManager account of
 * that type or records an existing one, and then builds the sync adapter. onBind returns the
 * authenticator binder for the account framework and the sync adapter binder for anything else, so
 * onCreate must have run first. Recording an account also starts the SDK through initApp. That
 * lets onServiceStarted hand over to a SyncLauncher observer, which seeds a contact sync account
 * when the launcher has none.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ServiceObserver so initApp can register the instance with the SDK and be called back
 * through onServiceStarted once the SDK service is up.
 */
public abstract class BAbstractSyncAdapterService extends Service
        implements ServiceObserver {
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
    private static final String TAG = "BAbstractSyncAdapterService - ";
    /**
     * Meta-data keys read from this service's manifest entry in onCreate; ADD_ACCOUNT_AUTO is
     * optional, and _bAddAccountAuto stays true when it is absent.
     */
    public static final String SYNC_ACCOUNT_NAME = "syncaccountname";
    public static final String SYNC_ACCOUNT_TYPE = "syncaccounttype";
    public static final String ADD_ACCOUNT_AUTO = "addaccountauto";

    protected Context _context;
    private ABAccountAuthenticator _ABAccountAuthenticator;
    private ABSyncAdapter _syncAdapter;
    protected String _accountName;
    protected String _accountType;
    protected boolean _bAddAccountAuto = true;
    protected boolean _syncAccountAllowRemoval = true;
    protected boolean _displayOptionsEnable = true;
    /**
     * Applied by createAccount only when no account of the type exists yet, and only for the
     * contacts authority; 1 marks the account syncable.
     */
    protected boolean _bSyncAutomatically = true;
    protected int _iSynccable = 1;
    /**
     * Reset in each onCreate and set true only when addAccountExplicitly accepts a newly added
     * account.
     */
    protected boolean _bHasBeenCreated = false;
    /**
     * Passed unchanged to ApiLauncherFactory.createInstance by initApp, so they must hold their
     * final values before onCreate reaches account setup, which is where initApp first runs.
     */
    protected int _iresServicefactory = -1;
    protected int _iresAccount = -1;

    private ApiInstance _api = null;
    /**
     * Set by onServiceStarted and read by MySyncServiceObserver once the sync service reports it
     * has started.
     */
    SyncLauncher _syncLauncher = null;

    /**
     * When false, onCreate skips adding or recording the account but still builds the sync adapter
     * if name and type were found.
     */
    protected boolean _bManageAccountDuringOnCreate = true;

    @Override
    public void onCreate() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.LOG_TAG, TAG + "onCreate");
        }
        super.onCreate();
        _context = getBaseContext();
        _bHasBeenCreated = false;

        Bundle metaData = null;
        try {
            final PackageManager pm = _context.getPackageManager();
            // Uses the runtime class, so the subclass's own manifest entry supplies the account
            // name and type.
            final ComponentName cn = new ComponentName(this, this.getClass());
            final ServiceInfo serviceInfo = pm.getServiceInfo(cn,
                    PackageManager.GET_META_DATA);
            metaData = serviceInfo.metaData;
            // A service entry with no meta-data yields a null bundle here, which lands in the
            // NullPointerException branch below.
            _accountName = metaData.getString(SYNC_ACCOUNT_NAME);
            _accountType = metaData.getString(SYNC_ACCOUNT_TYPE);
            if (metaData.containsKey(ADD_ACCOUNT_AUTO)) {
                _bAddAccountAuto = metaData.getBoolean(ADD_ACCOUNT_AUTO);
            }

        } catch (NameNotFoundException e) {
            Log.e(CoreConfig.LOG_TAG, TAG + "Failed to load meta-data, NameNotFound: " , e);
            // Returning early leaves _syncAdapter null, so a later non-authenticator bind logs an
            // error and gets a null binder.
            return;
        } catch (NullPointerException e) {
            Log.e(CoreConfig.LOG_TAG, TAG + "Failed to load meta-data, NullPointer: " , e);
            return;
        }
        // A missing name or type skips both account handling and sync adapter creation, with the
        // same null-binder outcome.
        if (TextUtils.isEmpty(_accountName)) {
            Log.e(CoreConfig.LOG_TAG, TAG + "Failed to load meta-data, NameNotFound: ");
        } else if (TextUtils.isEmpty(_accountType)) {
            Log.e(CoreConfig.LOG_TAG, TAG + "Failed to load meta-data, TypeNotFound: ");
        } else {
            if (!TextUtils.isEmpty(_accountType) && _bManageAccountDuringOnCreate) {
                // With auto-add, createAccount adds an account when none of the type exists;
                // otherwise the name and type are only recorded and no display setting is written.
                if (_bAddAccountAuto) {
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.LOG_TAG, TAG + "onCreate: createAccount.");
                    }
                    createAccount();
                } else {
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.LOG_TAG, TAG + "onCreate: create account of type " + _accountType);
                    }
                    saveSyncAdapterAccount(_context, _accountName, _accountType, false);
                }
            }
            _syncAdapter = createSyncAdapter(_context, _accountType);
        }
    }

    /**
     * Hook for subclasses to supply their own ABSyncAdapter; the default builds one from the
     * _context and _accountType fields set in onCreate.
     */
    protected ABSyncAdapter createSyncAdapter(Context context, String accountType) {
        return new ABSyncAdapter(_context, _accountType);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.LOG_TAG, TAG + "onBind");
        }
        IBinder binder = null;
        String action = intent.getAction();
        // Return the authenticator binder for the account framework, otherwise the sync adapter binder
        if (action != null && action.equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.LOG_TAG, TAG + "onBind: binding authenticator");
            }
            // A new authenticator is built on every authenticator bind, carrying the current
            // _syncAccountAllowRemoval value.
            _ABAccountAuthenticator = new ABAccountAuthenticator(_context, _syncAccountAllowRemoval);
            binder = _ABAccountAuthenticator.getIBinder();
        } else {
            if (_syncAdapter != null) {
                return _syncAdapter.getSyncAdapterBinder();
            } else {
                Log.e(CoreConfig.LOG_TAG, TAG + "onBind invalid _syncAdapter");
            }
        }

        // Still null here when the action was not the authenticator one and no sync adapter was
        // built.
        return binder;
    }

    @Override
    public void onDestroy() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.LOG_TAG, TAG + "onDestroy");
        }

        if (_syncAdapter != null) {
            // Closes the adapter before the framework tears the service down.
            _syncAdapter.onClose();
        }

        super.onDestroy();
    }

    protected void createAccount() {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.LOG_TAG, TAG + "createAccount");
        }
        if (!TextUtils.isEmpty(_accountType)) {
            try {
                AccountManager accountManager = AccountManager.get(_context);
                Account account = new Account(_accountName, _accountType);
                // Presence is checked by type alone: any account of this type, whatever its name,
                // counts as existing.
                Account[] accountArray = accountManager.getAccountsByType(_accountType);
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.LOG_TAG, TAG + "createAccount, addAccountExplicitly _iSynccable : " + _iSynccable
                            + "_bSyncAutomatically : " + _bSyncAutomatically);
                }
                if (accountArray == null || accountArray.length == 0) {
                    _bHasBeenCreated = accountManager.addAccountExplicitly(account, _accountName, null);
                    if (!_bHasBeenCreated) {
                        Log.e(CoreConfig.LOG_TAG,
                                TAG + "createAccount, addAccountExplicitly failed for " + _accountName);
                    }

                    // These sync settings and the display option below are applied right after the
                    // add attempt, whatever it returned.
                    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY,
                            _bSyncAutomatically);
                    ContentResolver
                            .setIsSyncable(account, ContactsContract.AUTHORITY, _iSynccable);

                    // A newly added account gets the configured display option written to the
                    // contacts settings.
                    saveSyncAdapterAccount(_context, _accountName, _accountType,
                            _displayOptionsEnable);
                } else {
                    _bHasBeenCreated = false;
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.LOG_TAG,
                                TAG
                                        + "createAccount, addAccountExplicitly account already exists");
                    }
                    // An existing account is only recorded; false is passed so no contacts setting
                    // is written.
                    saveSyncAdapterAccount(_context, _accountName, _accountType, false);
                }

            } catch (SecurityException e) {
                // AccountManager throws SecurityException when this app may not manage accounts of
                // the type; it is logged and account setup stops here.
                Log.e(CoreConfig.LOG_TAG, TAG + "createAccount: SecurityException ", e);
            }
        } else {
            Log.e(CoreConfig.LOG_TAG, TAG
                    + "createAccount, addAccountExplicitly failed BAppConfig.SYNC_ACCOUNT_TYPE not defined");
        }
    }

    /**
     * Initializes the SDK through initApp whenever all three arguments are non-null, then writes
     * the contacts Settings row if asked. Returns false only for a null argument; the provider's
     * update or insert result does not affect it.
     */
    public boolean saveSyncAdapterAccount(Context context, String accountName,
            String accountType, boolean displayOption) {
        boolean bRet = true;

        if (context != null && accountName != null && accountType != null) {
            initApp();
            // With displayOption false nothing is written, so the call then only initializes the
            // SDK.
            if (displayOption) {
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.LOG_TAG, TAG + "saveSyncAdapterAccount, set the display option");
                }
                // we set in settings the default display option
                ContentValues values = new ContentValues(3);
                values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
                values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
                // This branch runs only when displayOption is true, so the stored
                // UNGROUPED_VISIBLE value is always true.
                values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, displayOption);
                if (CoreConfig.verbose) {
                    SqlTools.logCall(TAG, "saveSyncAdapterAccount update uri="
                            + ContactsContract.Settings.CONTENT_URI, StackTools.getCallerLocation());
                }
                int result = context.getContentResolver().update(ContactsContract.Settings.CONTENT_URI,
                        values, ContactsContract.Settings.ACCOUNT_NAME + "=? "
                                + " AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?",
                        new String[] {
                                accountName, accountType
                        });
                // Update first and insert only when no row matched the name and type pair, so
                // repeated calls update the existing row rather than adding another.
                if (result == 0) {
                    if (CoreConfig.verbose) {
                        SqlTools.logCall(TAG, "saveSyncAdapterAccount insert uri="
                                + ContactsContract.Settings.CONTENT_URI, StackTools.getCallerLocation());
                    }
                    context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI,
                            values);

                }
            }
        } else {
            Log.e(CoreConfig.LOG_TAG, TAG + "saveSyncAdapterAccount, invalid parameter");
            bRet = false;
        }
        return bRet;
    }

    /**
     * Changes only the first account returned for the type, mapping syncable to 1 or 0. A null
     * authority switches both the contacts and calendar authorities. When no account of the type
     * exists, nothing changes.
     */
    public static void setSyncAdaptersSyncable(Context context, String authority, String accountType,
            boolean syncable) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.LOG_TAG, TAG + "setSyncAdaptersSyncable: " + syncable);
        }
        if (!TextUtils.isEmpty(accountType)) {
            try {
                AccountManager accountManager = AccountManager.get(context);
                Account[] accountArray = accountManager.getAccountsByType(accountType);
                if (accountArray != null && accountArray.length > 0) {
                    Account account = accountArray[0];
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.LOG_TAG, TAG + "setSyncAdaptersSyncable: change account "
                                + account.name);
                    }
                    if (authority == null) {
                        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY,
                                syncable ? 1 : 0);
                        ContentResolver.setIsSyncable(account, CalendarTools.Calendars.calendarAuthority,
                                syncable ? 1 : 0);
                    } else {
                        ContentResolver
                                .setIsSyncable(account, authority, syncable ? 1 : 0);
                    }
                }
            } catch (SecurityException e) {
                Log.e(CoreConfig.LOG_TAG, TAG + "setSyncAdaptersSyncable: SecurityException ", e);
            }
        } else {
            Log.e(CoreConfig.LOG_TAG, TAG
                    + "setSyncAdaptersSyncable: failed SYNC_ACCOUNT_TYPE not defined");
        }
    }

    /**
     * Creates the SDK launcher instance from the two resource ids and registers this service to
     * hear when the SDK service starts. Any exception is only logged, so account setup carries on
     * without the SDK.
     */
    private void initApp() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.LOG_TAG, TAG + "initApp");
        }
        try {
            ApiLauncherFactory.createInstance(_context, _iresServicefactory, _iresAccount);
            ApiLauncherFactory.enableLogs(_context, CoreConfig.DEBUG);
            // Get sdk entry point
            _api = ApiLauncherFactory.getSDKInstance();
            if (_api != null) {
                _api.registerServiceObserver(this);
            }

        } catch (Exception e) {
            Log.e(CoreConfig.LOG_TAG, TAG + "initApp - Exception: ", e);
        }
    }

    /**
     * First stage of a two-stage hand-off: it unregisters itself so it acts once per registration,
     * then fetches the sync launcher and waits for that service through MySyncServiceObserver.
     * Does nothing if initApp never obtained _api.
     */
    @Override
    public void onServiceStarted() {
        if (_api != null) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.LOG_TAG, TAG + "onServiceStarted - stopping observer for api ");
            }

            try {
                _api.unregisterServiceObserver(this);
                _syncLauncher = (SyncLauncher) ApiLauncherFactory
                        .getInstance(ApiInstanceKey.SYNC);
                if (_syncLauncher != null) {
                    MySyncServiceObserver mySyncServiceObserver = new MySyncServiceObserver();
                    _syncLauncher.registerServiceObserver(mySyncServiceObserver);
                } else {
                    Log.e(CoreConfig.LOG_TAG, TAG + "onServiceStarted - _syncLauncher invalid instance ");
                }
            } catch (ApiException e) {
                Log.d(CoreConfig.LOG_TAG, TAG + "onServiceStarted - failed ", e);
            }
        }
    }

    /**
     * Inner (non-static) class so it can read _syncLauncher and the outer account fields. On start
     * it removes itself, then seeds one contact sync account from _accountName and _accountType,
     * but only when the launcher reports none.
     */
    class MySyncServiceObserver implements ServiceObserver {
        public MySyncServiceObserver() {
        }

        @Override
        public void onServiceStarted() {
            try {
                if (_syncLauncher != null) {
                    _syncLauncher.unregisterServiceObserver(this);
                    List<SyncAccount> accounts = _syncLauncher.getContactSyncAccounts();
                    if (accounts == null || ((accounts != null && accounts.size() <= 0))) {
                        ArrayList<SyncAccount> newAccounts = new ArrayList<SyncAccount>();
                        SyncAccount newSyncAccount = new SyncAccount(_accountName, _accountName,
                                _accountType, true, true);
                        newAccounts.add(newSyncAccount);
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.LOG_TAG, TAG
                                    + "MySyncServiceObserver onServiceStarted - setContactSyncAccounts");
                        }
                        _syncLauncher.setContactSyncAccounts(newAccounts);
                    }
                } else {
                    Log.e(CoreConfig.LOG_TAG,
                            TAG + "MySyncServiceObserver onServiceStarted - _syncLauncher invalid instance ");
                }
            } catch (ApiException e) {
                Log.d(CoreConfig.LOG_TAG,
                        TAG + "MySyncServiceObserver onServiceStarted - failed ", e);
            }
        }

        @Override
        public void onServiceStopped() {
        }
    }

    /**
     * Nothing is done when the SDK service stops.
     */
    @Override
    public void onServiceStopped() {
    }

    /**
     * Get the content provider authority this sync adapter is responsible for.
     *
     * @return String with the content provider's authority
     */
    protected abstract String getAuthority();
}
