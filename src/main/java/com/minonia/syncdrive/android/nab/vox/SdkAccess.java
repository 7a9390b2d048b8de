/*
 * Connects the app to the SDK's background service and hands out its sync launcher, user
 * directory, remote access, push notification and contacts-import objects. initApp creates the SDK
 * instance and registers this object as its ServiceObserver. It then starts a thread that waits up
 * to 60 seconds for onServiceStarted to set serviceConnected, fetches the service objects and
 * reports result 0, or 3 on timeout. setAccountFilePath checks contact permissions and the file,
 * and uses enableNabDefAccountService to decide whether the app's own contacts account must be
 * created. It then forwards the path to the launcher and import tool; if permissions are missing,
 * the path is parked in the static sharedAccountState for initApp to apply later. onServiceStopped
 * notifies listeners, clears them and drops the service objects.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.api.pushnotification.PushNotification;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The ServiceObserver callbacks drive serviceConnected and the teardown of the service objects.
 */
public class SdkAccess implements ServiceObserver {

    static final String TAG = "Nab" + SdkAccess.class.getSimpleName();
    final Context context;
    final Log log;

    /**
     * Listeners are called once when the service stops, and the list is then emptied, so they must
     * register again after a new start.
     */
    private List<SdkListener> listeners;
    /**
     * Static so that a path recorded while permissions were missing outlives this instance;
     * initApp clears it with setState(null, false) only after it has been applied successfully.
     */
    static NabDefAccountServiceState sharedAccountState = new NabDefAccountServiceState();

    /**
     * These four stay null until the initApp thread sees the service connected, and
     * onServiceStopped sets them back to null; contactsImportTool is created once and is not
     * cleared on stop.
     */
    SyncLauncher syncLauncher;
    UserDirectory userDirectory;
    RemoteAccess remoteAccess;
    PushNotification pushNotification;
    ContactsImportTool contactsImportTool;
    /**
     * Held to register and unregister this observer; closeSdkInstance acts only while it is
     * non-null.
     */
    private ApiInstance sdkInstance = null;

    /**
     * Static cache of the writable-account analysis: it leaves NOT_INITIALIZED on the first
     * enableNabDefAccountService call and is never reset here, so the analysis runs once per
     * process.
     */
    private static DefaultAccountState defaultAccountState = DefaultAccountState.STATE_NOT_INITIALIZED;
    /**
     * Set by onServiceStarted and cleared by onServiceStopped; the initApp thread also uses it as
     * the monitor it waits on.
     */
    AtomicBoolean serviceConnected = new AtomicBoolean(false);

    public SdkAccess(Context ctx, Log pLog) {
        context = ctx;
        log = pLog;
        listeners = new ArrayList<SdkListener>();
    }

    public interface SdkListener {
        void onSdkStopped();
    }

    /**
     * A listener already in the list is not added twice, so it is notified only once.
     */
    public final void addListener(SdkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(SdkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each fetch method asks ApiLauncherFactory for the instance under its key and casts it; any
     * exception, including a failed cast, is logged and yields null.
     */
    final UserDirectory fetchUserDirectory() {
        UserDirectory userDir = null;
        try {
            userDir =
                    (UserDirectory) ApiLauncherFactory.getInstance(ApiInstanceKey.USER_DIRECTORY);
        } catch (Exception e) {
            log.e(TAG, "getUserDirectoryInstance exception", e);
        }
        return userDir;
    }

    final RemoteAccess fetchRemoteAccess() {
        RemoteAccess remoteAccessImpl = null;
        try {
            remoteAccessImpl =
                    (RemoteAccess) ApiLauncherFactory.getInstance(ApiInstanceKey.REMOTE_ACCESS);
        } catch (Exception e) {
            log.e(TAG, "getRemoteAccessInstance exception", e);
        }
        return remoteAccessImpl;
    }

    final PushNotification fetchPushNotification() {
        PushNotification pushNotificationImpl = null;
        try {
            pushNotificationImpl = (PushNotification) ApiLauncherFactory.
                    getInstance(ApiInstanceKey.PUSH_NOTIFICATION);
        } catch (Exception e) {
            log.e(TAG, "getPushNotificationInstance exception", e);
        }
        return pushNotificationImpl;
    }

    final SyncLauncher fetchSyncLauncher() {
        SyncLauncher synchronizationImpl = null;
        try {
            synchronizationImpl = (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
        } catch (Exception e) {
            log.e(TAG, "getSynclauncherInstance exception", e);
        }
        return synchronizationImpl;
    }

    /**
     * These getters return null before the service has connected and after it has stopped.
     */
    public final SyncLauncher getSyncLauncher() {
        return syncLauncher;
    }

    public final UserDirectory getUserDirectory() {
        return userDirectory;
    }

    public final RemoteAccess getRemoteAccess() {
        return remoteAccess;
    }

    public final PushNotification getPushNotification() {
        return pushNotification;
    }

    public final ContactsImportTool getContactsImportTool() {
        return contactsImportTool;
    }

    /**
     * Set the default account with the information found in the given filePath
     */
    public final void setAccountFilePath(String accountFilePath) throws NabException  {
        log.d(TAG, "NabAccount setAccountFilePath, filepath " + accountFilePath);

        // Make sure the contact and phone state permissions are granted.
        if (!UtilsPermission.hasPermissions(context, UtilsPermission.contactPermissions)) {
            // The path is stored in sharedAccountState before the exception with code 104 is
            // thrown, so a later initApp can retry it.
            log.w(TAG, "NabAccount setAccountFilePath PERMISSIONS_CONTACT not Granted!!");
            SdkAccess.sharedAccountState.setState(accountFilePath, true);
            throw new NabException("PERMISSIONS_CONTACT not Granted!!", 104);
        }

        try {
            // A null or empty path skips the file check and is still forwarded below; a non-empty
            // path naming no existing file fails with code 105.
            if (!TextUtils.isEmpty(accountFilePath)) {
                final File file = new File(accountFilePath);
                if (!file.exists()) {
                    log.e(TAG, "NabAccount setAccountFilePath, " +
                            "!file.exists " + accountFilePath);
                    throw new NabException(105);
                }
            }

            log.d(TAG, "createDefaultAccount, accountFilePath = " + accountFilePath);
            // Returns true when no writable account was detected, which means the app's own
            // account type may have to be created.
            if (enableNabDefAccountService(accountFilePath)) {

                // no writable account was detected, so create the contacts account.
                log.d(TAG, "createDefaultAccount, start acme account");
                String accountName = context.getString(R.string.account_name);
                String accountType = context.getString(R.string.account_type);

                AccountManager manager = AccountManager.get(context);
                Account[] accounts = manager.getAccountsByType(accountType);
                log.d(TAG, "createDefaultAccount, accounts = "
                        + (accounts != null ? accounts.length : 0));

                // only create account if it does not already exist
                if (accounts == null || accounts.length == 0) {
                    // A false result or an exception from addAccountExplicitly is only logged, so
                    // the path is still forwarded to the SDK objects below.
                    try {
                        boolean result = manager.addAccountExplicitly(
                                new Account(accountName, accountType), accountName, null);
                        if (!result) {
                            log.e(CoreConfig.logTag,
                                    TAG + "createDefaultAccount, addAccountExplicitly failed " +
                                            "for " + accountName + "" + "/" + accountType);
                        }
                    } catch (Exception exception) {
                        log.e(CoreConfig.logTag, TAG +
                                "createDefaultAccount: Exception ", exception);
                    }
                }
            }
            // When this runs before the service connects, both objects are null and the path
            // reaches neither of them.
            if (syncLauncher != null) {
                syncLauncher.setAccountFilePath(accountFilePath);
            }

            if (contactsImportTool != null) {
                contactsImportTool.setAccountFilePath(accountFilePath);
            }
        } catch (ApiException apiEx) {
           // An ApiException from the SDK is reported to the caller as NabException code 106.
           log.e(TAG, "NabAccount setAccountFilePath", apiEx);
            throw new NabException("the operation has failed", 106);
        }
    }

    /**
     * Parses contact_account_config together with the given path, then asks AccountTools for the
     * device contacts accounts that match the parsed components and mode; the code allows for the
     * list being null.
     */
    private List<ContactAccount> getAccounts(String accountFilePath) {
        List<ContactAccount> accountList;

        ContactAccountParserConfig parser = new ContactAccountParserConfig();
        if (CoreConfig.DEBUG) {
            log.d(TAG, "getAccounts: accountFilePath " + accountFilePath);
        }
        parser.loadAndParse(context, R.xml.contact_account_config, accountFilePath);
        accountList = AccountTools.getContactsAccounts(context, "accountstoolsprefsfile", false,
                parser.getContactAccountComponents(), parser.getMode());
        if (accountList != null && !accountList.isEmpty() && CoreConfig.DEBUG) {
            for (int i=0;i<accountList.size();i++) {
                log.d(TAG, "getAccounts getAccountName " + accountList.get(i).name +
                        " getAccountType() " + accountList.get(i).type +
                        " getIsReadWrite() " + accountList.get(i).readOnly +
                        " isSim() " + accountList.get(i).isSim() +
                        " isSlave() " + accountList.get(i).isSlave() +
                        " isDefault() " + accountList.get(i).isDefault()
                );
            }
        }
        return accountList;
    }

    /**
     * Check the status of NabDefAccountService
     *  if the status is not initialized,
     *   analyze the account file and try to detect the default account
     *  if no default account is detected and the service is not enabled yet,
     *   enable it; unless this is the first use, the app gets relaunched.
     * @return true->need to create the contacts account
     */
    private boolean  enableNabDefAccountService(String accountFilePath) {
        // Only the DEFAULT_ACCOUNT_DETECTED state turns this to false, so the no-default case asks
        // the caller to create the account.
        boolean needToCreateAccount = true;
        log.d(TAG, "enableNabDefAccountService, accountFilePath = " + accountFilePath +
                ", accountState = " + defaultAccountState);

        // Only the first call analyses accounts; later calls, even with a different path, reuse
        // the cached state.
        if (defaultAccountState == SdkAccess.DefaultAccountState.STATE_NOT_INITIALIZED) {
            // Analyze the configuration file to detect default account.
            List<ContactAccount> accountList = getAccounts(accountFilePath);
            boolean isDefaultAccountDetected = false;
            if (accountList != null) {
                for (int i = 0; i < accountList.size(); i++) {
                    // The first account that is not readOnly counts as a writable default account;
                    // a null or empty list leaves none detected.
                    if (!accountList.get(i).readOnly) {
                        isDefaultAccountDetected = true;
                        break;
                    }
                }
            }

            if (!isDefaultAccountDetected) {
                defaultAccountState = DefaultAccountState.STATE_NO_DEFAULT_ACCOUNT_DETECTED;
            } else {
                defaultAccountState = DefaultAccountState.STATE_DEFAULT_ACCOUNT_DETECTED;
            }
        }

        if (defaultAccountState == DefaultAccountState.STATE_NO_DEFAULT_ACCOUNT_DETECTED) {
            // enable NabDefAccountService if it is not enabled yet.
            boolean mustBeRelaunched = false;
            final PackageManager p = context.getPackageManager();
            ComponentName componentNabDefAccountService = new ComponentName(
                    context.getPackageName(), NabDefAccountService.class.getName());

            int serviceState = p.getComponentEnabledSetting(componentNabDefAccountService);
            log.d(TAG, "enableNabDefAccountService, serviceState = " + serviceState);

            // When the component is already enabled nothing is changed, and only the return value
            // matters.
            if (serviceState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                log.d(TAG, "enableNabDefAccountService, activate acme account");
                // These preferences are read only to tell a first launch from a later one; stored
                // entries mean the app has run before.
                SharedPreferences credentialsManagerPrefs =
                        context.getSharedPreferences(
                                "credentialsmanagerprefsfile", Context.MODE_PRIVATE);
                // the app must be relaunched unless this is its first use
                if (!isFirstUse(credentialsManagerPrefs)) {
                    mustBeRelaunched = true;
                }

                if (!mustBeRelaunched) {
                    log.d(TAG, "istheAppMustbeRelaunched, DONT kill the app " +
                            "in case of first use, return FALSE");
                } else {
                    // re-start the application
                    log.d(TAG, "istheAppMustbeRelaunched, kill and relaunch app , return TRUE");
                    // Schedules the app's launch activity to start 100 ms from now through
                    // AlarmManager, because enabling the component below with flags 0 lets the
                    // system kill the running process.
                    Intent i = context.getPackageManager().
                            getLaunchIntentForPackage( context.getPackageName() );
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent mPendingIntent = PendingIntent.
                            getActivity(context, 123456, i, PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, mPendingIntent);
                }

                // On first use DONT_KILL_APP keeps the process alive; otherwise flags 0 let
                // Android kill it, and the alarm set above brings the app back.
                int flags = PackageManager.DONT_KILL_APP;
                if (mustBeRelaunched) {
                    // let the system kill the application
                    flags = 0;
                }
                log.d(TAG, "enableNabDefAccountService, setComponentEnabledSetting with flags "
                        + flags);
                p.setComponentEnabledSetting(
                        new ComponentName(context.getPackageName(),
                        NabDefAccountService.class.getName()),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, flags);
            }
        }

        // Reached with a detected default account, where no account creation is needed.
        if (defaultAccountState == DefaultAccountState.STATE_DEFAULT_ACCOUNT_DETECTED) {
            needToCreateAccount = false;
        }
        return needToCreateAccount;
    }

    /**
     * check if it's the first time that the app is lauched, after installing.
     */
    private boolean isFirstUse(SharedPreferences preferences) {
        // Null preferences, or preferences holding no entries, count as first use; any stored
        // entry means it is not.
        boolean isFirstUse = false;
        if (preferences==null) {
            log.d(TAG, "isFirstUse sharedPreferences == null return true");
            isFirstUse = true;
        } else if (preferences.getAll()==null || preferences.getAll().isEmpty()) {
            log.d(TAG, "isFirstUse sharedPreferences isEmpty return true");
            isFirstUse = true;
        }
        return isFirstUse;
    }

    @Override
    public void onServiceStarted() {
        // The flag is set without a notify, so the waiting initApp thread sees it at its next 200
        // ms wake-up.
        serviceConnected.set(true);
    }

    @Override
    public void onServiceStopped() {
        // Listeners run before the service objects are dropped, so during the callback they can
        // still read the old objects through the getters.
        for (SdkListener listener: listeners) {
            listener.onSdkStopped();
        }
        // Clearing after notification means each listener hears about a given stop only once.
        listeners.clear();
        serviceConnected.set(false);
        syncLauncher = null;
        userDirectory = null;
        remoteAccess = null;
        pushNotification = null;
        try {
            // The observer is unregistered and the reference dropped, so a later closeSdkInstance
            // does nothing until initApp registers again.
            if (sdkInstance!= null) {
                sdkInstance.unregisterServiceObserver(this);
                sdkInstance = null;
            }
        } catch (ApiException apiEx) {
            log.e(TAG, "onServiceStopped", apiEx);
        }
    }

    /**
     * Closes the factory instance with flag true, which the log describes as keeping the core
     * service running; the fields are not reset here, only onServiceStopped does that.
     */
    public final void closeSdkInstance() {
        log.d(TAG, "closeSDKInstance but keep running coreservice");

        try {
            if (sdkInstance != null) {
                ApiLauncherFactory.closeInstance(context.getApplicationContext(), true);
            }
        } catch (ApiException apiEx) {
            log.e(TAG, "closeSDKInstance", apiEx);
        }
    }

    public final void initApp(final IOperationObserver observer) throws NabException {
        // A call made after the service has connected and the launcher is set returns at once
        // without calling the observer.
        if (syncLauncher == null && !serviceConnected.get()) {
            log.d(TAG, "initApp");

            log.d(TAG, "createSDKInstance START_NABDEFACCOUNT_SERVICE "
                    + SdkAccess.sharedAccountState.isReady());
            try {
                // Account detection and the possible enabling of NabDefAccountService happen
                // before the SDK instance is created, using any path stored earlier.
                enableNabDefAccountService(SdkAccess.sharedAccountState.getFilePath());
                ApiLauncherFactory.createInstance(context.getApplicationContext(),
                        R.xml.service_factory, R.xml.contact_account_config);
                // enable the SDK logs according to the Log instance passed in.
                ApiLauncherFactory.enableLogs(context.getApplicationContext(), log.isLogEnabled() );

                // a file path stored before the SDK instance existed is applied here.
                if (SdkAccess.sharedAccountState.isReady()) {

                    log.d(TAG, "createSDKInstance call again setAccountFilePath with  " +
                            SdkAccess.sharedAccountState.getFilePath());
                    // The stored state is cleared only when applying the path succeeds; on
                    // NabException it stays for a later initApp.
                    try {
                        setAccountFilePath(SdkAccess.sharedAccountState.getFilePath());
                        // reset the sharedAccountState.
                        log.d(TAG, "createSDKInstance reset setAccountFilePath");
                        SdkAccess.sharedAccountState.setState(null, false);

                    } catch (NabException ex) {
                        // we must not remove the account state
                        log.w(TAG, "createSDKInstance setAccountFilePath exception, " +
                                "so keep NABDEFACCOUNTSERVICE_STATE for future use ", ex);
                    }
                }
            } catch (Exception e) {
                // Setup failures are only logged; the waiting thread below still runs and reports
                // 3 if the service never connects.
                log.e(TAG, "createSDKInstance", e);
            }

            try {
                    // Registering here lets onServiceStarted set the flag that the thread below
                    // polls.
                    sdkInstance = ApiLauncherFactory.getSDKInstance();
                    if (sdkInstance != null) {
                        sdkInstance.registerServiceObserver(this);
                    }
            } catch (Exception e) {
                log.e(TAG, "initApp - Exception: ", e);
            }

            // Waits at most 60 s: started at time t it stops at t + 60000, waking every 200 ms,
            // which gives roughly 300 checks of the flag.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    long endTime = time + 60000;
                    synchronized (serviceConnected) {
                        while (endTime - time > 0) {
                            if (serviceConnected.get()) {
                                syncLauncher = fetchSyncLauncher();
                                userDirectory = fetchUserDirectory();
                                remoteAccess = fetchRemoteAccess();
                                pushNotification = fetchPushNotification();
                                // The import tool survives service stops, so it is built only on
                                // the first successful connection.
                                if (contactsImportTool == null) {
                                    contactsImportTool = new ContactsImportTool(context,
                                            R.xml.contact_account_config);
                                 }
                                log.d(TAG, "init - connected");
                                // Result 0 reports a successful connection, after which the loop
                                // ends at once.
                                observer.onEnd(new OperationResult(0));
                                return;
                            }
                            try {
                                serviceConnected.wait(200);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged, and waiting goes on until the
                                // deadline.
                                log.e(TAG, "init", e);
                            }
                            time = System.currentTimeMillis();
                        }
                    }
                    // Result 3 is reported when the 60 s pass without the service connecting.
                    observer.onEnd(new OperationResult(3));
                }
            });
            t.start();
        }
    }

    /**
     * start contact sync with sync engine
     * @param profile
     *            the SyncProfile to use.
     * @throws SyncException
     *             if the sync can not be started.
     */
    public final void startSync(SyncProfile profile, boolean newUser, boolean fullFormat,
                                boolean fullFormatInCurrentProfile, boolean fullLogFormat)
            throws SyncException {
        log.d(TAG, "startSync : " + newUser + ", " + fullFormat);
        try {
            Map<SyncDatabaseConfigKey, Object> dbNeoConfig;
            // The contact database is registered with its current configuration before every sync
            // or resume.
            dbNeoConfig = syncLauncher.getDataBaseConfiguration(SyncDatabase.CONTACT);
            syncLauncher.registerDatabase(SyncDatabase.CONTACT, dbNeoConfig);

            SyncHistoryList syncHistory = syncLauncher.getHistory();

            // resume a suspended sync unless fullLogFormat is set
            if (syncHistory != null && syncHistory.isLastSyncSuspended() && !fullLogFormat) {
                // A suspended last sync is resumed instead of starting a new one, unless
                // fullLogFormat forces a fresh sync.
                syncLauncher.resumeLastSync();
            }

            else if (!fullFormatInCurrentProfile || fullLogFormat) {
                // A new sync starts only when fullFormatInCurrentProfile is false or fullLogFormat
                // is set; for example, with fullFormatInCurrentProfile true, fullLogFormat false
                // and no suspended sync, nothing starts.
                SyncType syncType;
                // New users get the scheduled sync type and others the manual one.
                if (newUser) {
                    syncType = SyncType.SYNC_TYPE_MODE_SCHEDULED;
                } else {
                    syncType = SyncType.SYNC_TYPE_MODE_MANUAL;
                }
                Map parameters = syncLauncher.getSyncParameters();
                // keep the previous transfer mode under AUTO so it can be restored later
                if (fullFormat) {
                    // The previous transfer mode is saved under the AUTO key only once, so
                    // repeated full syncs do not overwrite it with ALL.
                    if (!parameters.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
                        parameters.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO,
                                parameters.get(SyncConfigKey.SYNC_TRANSFER_MODE));
                    }
                    parameters.put(SyncConfigKey.SYNC_TRANSFER_MODE,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL);
                } else if (parameters.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
                        // A later sync without fullFormat restores the saved mode; the AUTO key
                        // itself stays in the parameters.
                        parameters.put(SyncConfigKey.SYNC_TRANSFER_MODE,
                                parameters.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO));
                }
                syncLauncher.setSyncParameters(parameters);
                syncLauncher.startSync(profile, new SyncDatabase[]{SyncDatabase.CONTACT},
                        syncType);
            }
        } catch (SyncException se) {
            // SyncException reaches the caller, while any other exception is only logged and the
            // method returns normally.
            throw se;
        } catch (Exception e) {
            log.e(TAG, "startSync", e);
        }
    }

    public final void getPendingCount() {
        log.d(TAG, "getPendingCount");
        try {
            // The field is read once into a local, so a stop that clears it cannot take effect
            // between the null check and the call.
            SyncLauncher launcher = syncLauncher;
            if (launcher != null) {
                // Requests the pending count for the contact database only; this method returns
                // nothing, and it does nothing when no launcher is held.
                launcher.getPendingCount(new SyncDatabase[]{SyncDatabase.CONTACT});
            }
        } catch (SyncException se) {
            log.e(TAG, "getPendingCount", se);
        }
    }

    /**
     * NOT_INITIALIZED lasts until the first account analysis, which sets one of the other two
     * states.
     */
    enum DefaultAccountState {
        STATE_NOT_INITIALIZED,
        STATE_NO_DEFAULT_ACCOUNT_DETECTED,
        STATE_DEFAULT_ACCOUNT_DETECTED
    }
}
