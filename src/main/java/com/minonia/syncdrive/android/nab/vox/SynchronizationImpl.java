/*
 * Connects the app's contact-sync API to a sync launcher and a user directory, both reached
 * through sdkAccess. Requests go out as calls on those services, and their outcomes come back as
 * SyncObserver and UserDirectoryObserver events handled by the nested listener classes. Each long
 * operation stores the caller's observer and installs a listener in the inherited observer and
 * listener fields. The listener then reports one OperationResult through finishOperation. The
 * shared syncInformations object is built from sync history and server storage by
 * readContactInformations and loadStorageInformations, and is handed to the observer in the result
 * extras. The configuration methods read a parameter map from the launcher, change one or two keys
 * and write the whole map back.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.NabErrors;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.userdirectory.Storage;
import com.vallevel.api.userdirectory.Storage.Data;
import com.vallevel.api.userdirectory.Storage.Type;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.ISyncProgressListener;
import com.minonia.syncdrive.android.nab.api.NabAccount;
import com.minonia.syncdrive.android.nab.api.NabSyncInformations;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the current operation's observer and listener in inherited fields, and each new sync or
 * information request overwrites both of them.
 */
public class SynchronizationImpl extends BSDKAccessImpl implements SynchronizationApi,
        SdkAccess.SdkListener {

    static final String TAG = "Nab" + SynchronizationImpl.class.getSimpleName();

    /**
     * Shared result object that is replaced by retrieveSyncInformations and after each successful
     * sync. It is filled by readContactInformations, loadStorageInformations and the pending-count
     * handler, then sent in the extras under nab_sync_informations.
     */
    NabSyncInformations syncInformations;

    /**
     * Context, log and sdkAccess are passed to the base class, and the methods below use them as
     * the fields context, log and sdkAccess.
     */
    public SynchronizationImpl(Context context, Log log, SdkAccess sdkAccess) {
        super(context, log, sdkAccess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationResult initiateSyncNow(Map<String, Object> synkContext,
            ISyncProgressListener syncProgressListener, IOperationObserver observer)
                    throws NabException {
        log.debug(TAG, "initiateSyncNow");

        // Defaults are a normal SYNC profile with all four flags false, and any key absent from
        // synkContext keeps its default.
        SyncProfile syncProfile = SyncProfile.SYNC;
        OperationResult result = null;

        boolean isFromAlarm = false;
        boolean manualStartConfirmed = false;
        boolean forceResumeLastSync = false;
        boolean forceNewSync = false;

        // A value in synkContext of the wrong type throws ClassCastException, which the catch
        // below turns into result code 3.
        try {
            if (synkContext != null) {
                // Get parameters
                Boolean temp;
                // Checking containsKey and then null means a key mapped to null is treated the
                // same as an absent key.
                if (synkContext.containsKey("sync-from-alarm")
                        && (temp = (Boolean) synkContext
                                .get("sync-from-alarm")) != null) {
                    isFromAlarm = temp;
                }

                if (synkContext.containsKey("sync-manual-start-confirmed")
                        && (temp = (Boolean) synkContext
                                .get("sync-manual-start-confirmed")) != null) {
                    manualStartConfirmed = temp;
                }

                if (synkContext.containsKey("sync-force-resume-last-sync")
                        && (temp = (Boolean) synkContext
                                .get("sync-force-resume-last-sync")) != null) {
                    forceResumeLastSync = temp;
                }

                if (synkContext.containsKey("sync-force-new-sync")
                        && (temp = (Boolean) synkContext
                                .get("sync-force-new-sync")) != null) {
                    forceNewSync = temp;
                }

                // The RESTORE profile is chosen only by a true value, while false or null leaves
                // SYNC.
                if (synkContext.containsKey("sync-force-restore")) {
                    temp = (Boolean) synkContext.get("sync-force-restore");
                    if ((temp != null) && temp) {
                        syncProfile = SyncProfile.RESTORE;
                    }
                }

                if (synkContext.containsKey("sync-headers")) {
                    Map<String, String> headerMap = (HashMap<String, String>) synkContext.get(
                            "sync-headers");
                    // setHttpHeaders is called only when the map has entries, so a null or empty
                    // header map makes no launcher call.
                    if ((headerMap != null) && !headerMap.isEmpty()) {
                        sdkAccess.getSyncLauncher().setHttpHeaders(headerMap);
                    }
                }
            }

            // store the observer for future use
            this.observer = observer;
            // Creating the SyncListener registers it with the launcher and the user directory in
            // its constructor, so it has to exist before startSync to receive the START_SYNC and
            // END_SYNC events.
            this.listener = new SyncListener(this);
            sdkAccess.startSync(syncProfile, isFromAlarm, manualStartConfirmed, forceResumeLastSync,
                    forceNewSync);
            // On a successful start result is still null. The outcome reaches the observer later
            // through the listener's onSyncState or onUserState.
            return result;
        } catch (Exception e) {
            // A failed start is returned directly as code 3 instead of going through the observer,
            // which is cleared here.
            this.observer = null;
            log.debug(TAG, "initiateSyncNow", e);
            result = new OperationResult();
            result.setResultCode(3);
            return result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelOngoingSyncOp() throws NabException {
        log.debug(TAG, "cancelOngoingSyncOp");

        try {
            // A missing launcher and a SyncException are only logged, and nothing is thrown to the
            // caller.
            if (sdkAccess.getSyncLauncher() != null)
                sdkAccess.getSyncLauncher().stopSync(false);
            else
                log.error(TAG, "cancelOngoingSyncOp invalid getSynclauncher");
        } catch (SyncException e) {
            log.debug(TAG, "cancelOngoingSyncOp", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<NabAccount> getSyncAccounts() throws NabException {
        // Returns null when the import tool gives no account list or when any step throws,
        // including a missing launcher. It returns an empty list when the query succeeds but finds
        // no accounts.
        List<NabAccount> nabAccounts = null;
        ContactsImportTool importerTool = null;
        try {
            // The launcher's current sync accounts are read first, so containsSyncAccount can flag
            // each device account as synced.
            List<SyncAccount> syncAccounts = sdkAccess.getSyncLauncher().getContactSyncAccounts();
            importerTool = new ContactsImportTool(context, R.xml.xmlIdFirst);
            List<Account> accounts = importerTool.getAccounts(2, false);
            if (accounts != null) {
                nabAccounts = new ArrayList<NabAccount>(accounts.size());
                for (Account account : accounts) {
                    // The last argument is the synced flag. It is true when the launcher holds an
                    // account with the same name and type.
                    NabAccount nabAccount = new NabAccount(account.getAccountDisplayName(),
                            account.getAccountName(), account.getAccountType(),
                            account.isDefault(), account.getIsReadWrite(),
                            containsSyncAccount(account, syncAccounts));
                    log.d(TAG, "getSyncAccounts - account = " + nabAccount.toString());
                    nabAccounts.add(nabAccount);
                }
            }
        } catch (Exception e) {
            log.debug(TAG, "getSyncAccounts An exception occurred", e);
        }
        return nabAccounts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationResult setSyncAccounts(List<NabAccount> nabAccounts, IOperationObserver observer)
            throws NabException {
        // A null or empty list changes nothing on the launcher. Otherwise only accounts marked
        // synced are sent, so a list where every account is unsynced sends an empty list.
        if ((nabAccounts != null) && !nabAccounts.isEmpty()) {
            List<SyncAccount> syncAccounts = new ArrayList<SyncAccount>(nabAccounts.size());

            for (NabAccount nabAccount : nabAccounts) {
                if (nabAccount.isSynced()) {
                    syncAccounts.add(new SyncAccount(nabAccount.getAccountDisplayName(),
                            nabAccount.getAccountName(), nabAccount.getAccountType(),
                            nabAccount.isDefault(), nabAccount.isReadWrite()));
                }
            }
            // A SyncException or a missing launcher is only logged, and the method returns null in
            // every case.
            try {
                if (sdkAccess.getSyncLauncher() != null)
                    sdkAccess.getSyncLauncher().setContactSyncAccounts((ArrayList<SyncAccount>) syncAccounts);
                else
                    log.error(TAG, "setSyncAccounts invalid getSynclauncher");
            } catch (SyncException e) {
                log.debug(TAG, "setSyncAccount failed ", e);
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void retrieveSyncInformations(IOperationObserver observer, boolean storage)
            throws NabException {
        log.debug(TAG, "retrieveSyncInformations");
        // Replacing observer, syncInformations and listener starts a fresh request. The new
        // listener registers with both services in its constructor.
        this.observer = observer;
        syncInformations = new NabSyncInformations();
        SyncInformationsListener infoListener = new SyncInformationsListener(this);
        this.listener = infoListener;
        // When storage is false only the storage result is awaited. resultCount starts at 1 so the
        // next notifyResult reaches 2, and leaving the launcher keeps a GET_PENDING_COUNT event
        // from being counted.
        if (!storage) {
            // only the storage result is awaited
            infoListener.resultCount = 1;
            try {
                if (sdkAccess.getSyncLauncher() != null)
                    sdkAccess.getSyncLauncher().unregisterSyncObserver(infoListener);
            } catch (SyncException e) {
                log.debug(TAG, "retrieveSyncInformations", e);
            }
        }
        // Fills the history fields and the storage counts at once with force true. A failure here
        // reaches the caller as NabException.
        readContactInformations(syncInformations, true);
        // With storage true both results must arrive: whichever comes first moves resultCount from
        // 0 to 1, and the second moves it to 2 and finishes the operation.
        if (storage)
            sdkAccess.getPendingCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNetWork(boolean wifiOnly) throws NabException {
        try {
            if (sdkAccess.getSyncLauncher() != null) {
                // The current parameters are read, changed and written back, so keys other than
                // the two transfer-mode keys keep their values.
                Map<SyncConfigKey, Object> sCParams = sdkAccess.getSyncLauncher().getSyncParameters();

                // Both the manual and the automatic transfer mode get the same value: WIFI when
                // wifiOnly is true, ALL otherwise.
                if (wifiOnly) {
                    sCParams.put(SyncConfigKey.SYNC_TRANSFER_MODE,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI);
                    sCParams.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI);
                } else {
                    sCParams.put(SyncConfigKey.SYNC_TRANSFER_MODE,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL);
                    sCParams.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL);
                }

                sdkAccess.getSyncLauncher().setSyncParameters(sCParams);
            } else
                log.error(TAG, "setNetWork invalid getSynclauncher");
        } catch (SyncException e) {
            // A SyncException is wrapped in NabException, while a missing launcher is only logged.
            log.debug(TAG, "setNetWork failed ", e);
            throw new NabException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoSync(boolean autoSync, IOperationObserver observer) throws NabException {
        try {
            if (sdkAccess.getSyncLauncher() != null) {
                Map<SyncDatabaseConfigKey, Object> dbConfiguration = sdkAccess.getSyncLauncher()
                        .getDataBaseConfiguration(SyncDatabase.CONTACT);
                // With no stored configuration, a new map holding just ENABLE_AUTO_SYNC is
                // registered.
                if (dbConfiguration == null) {
                    dbConfiguration = new HashMap<SyncDatabaseConfigKey, Object>();
                }

                dbConfiguration.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, autoSync);
                // The whole map is written back, so the other keys read above keep their values.
                sdkAccess.getSyncLauncher().registerDatabase(SyncDatabase.CONTACT, dbConfiguration);
            } else
                log.error(TAG, "setAutoSync invalid getSynclauncher");
        } catch (SyncException e) {
            log.debug(TAG, "setAutoSync", e);
            throw new NabException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoSyncEnabled() throws NabException {
        try {
            if (sdkAccess.getSyncLauncher() != null) {
                Map<SyncDatabaseConfigKey, Object> dbConfiguration = sdkAccess
                        .getSyncLauncher().getDataBaseConfiguration(SyncDatabase.CONTACT);

                if (dbConfiguration != null) {
                    boolean enableAutoSync;
                    Object dbConfigValue = dbConfiguration
                            .get(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);
                    // A missing ENABLE_AUTO_SYNC entry counts as disabled.
                    if (dbConfigValue != null) {
                        enableAutoSync = (Boolean) dbConfigValue;
                    } else {
                        enableAutoSync = false;
                    }
                    return enableAutoSync;
                } else {
                    log.debug(TAG, "isAutoSyncEnabled dbConfiguration null");
                    // The NabException(106) thrown here and the NabException(101) below fall into
                    // the catch at the end. They leave the method wrapped inside another
                    // NabException.
                    throw new NabException(106);
                }
            } else {
                log.debug(TAG, "isAutoSyncEnabled mSdkAccess.getSynclauncher() invalid");
                throw new NabException(101);
            }
        } catch (Exception e) {
            log.debug(TAG, "isAutoSyncEnabled", e);
            throw new NabException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSyncing() throws NabException {
        // Returns false, without throwing, when the launcher is missing.
        if (sdkAccess.getSyncLauncher() != null)
            return sdkAccess.getSyncLauncher().isSyncing();
        else
            log.error(TAG, "isAutoSyncEnabled invalid getSynclauncher");
        return false;
    }

    /**
     * read informations about contacts synchronizations
     */
    private void readContactInformations(NabSyncInformations syncInformations, boolean force)
            throws NabException {
        log.debug(TAG, "readContactInformations");
        try {
            // A missing launcher throws NullPointerException here, and the generic catch turns it
            // into NabException.
            SyncHistoryList syncHistoryList = sdkAccess.getSyncLauncher().getHistory();
            // LOOKING FOR LAST SUCCESS !!!

            if (syncHistoryList != null) {

                // Walks the history from getAll until the first OK or PARTIAL_OK entry. firstOk
                // stays true only if that entry was the first one read.
                Iterator<SyncHistory> historyIterator = syncHistoryList.getAll();
                SyncHistory history = null;
                boolean firstOk = true;
                boolean ok = false;

                while (syncHistoryList != null && historyIterator.hasNext()) {
                    history = historyIterator.next();
                    if (history.Status == SyncRetCode.OK
                            || history.Status == SyncRetCode.PARTIAL_OK) {

                        ok = true;
                        break;
                    }
                    firstOk = false;
                }
                // For example, entries FAILED then OK give ok true and firstOk false, so only the
                // success time is stored and the contact counts stay unset.
                if (ok) {

                    syncInformations.setLastSyncSuccessTime(history.Date);
                    // Per-database counts are taken only when the success was the first entry read
                    // and it lists at least one database.
                    if (firstOk && history.Databases != null && history.Databases.length > 0) {

                        for (int i = 0; i < history.Databases.length; i++) {
                            if (history.Databases[i].DatabaseName.equals(SyncDatabase.CONTACT)) {
                                // New contacts are those added plus those replaced on the client,
                                // so 4 added and 2 replaced give 6.
                                int lastSyncNewContacts = history.Databases[i].ClientHistory.NumberAdded
                                        + history.Databases[i].ClientHistory.NumberReplaced;

                                syncInformations.setLastSyncNewContacts(lastSyncNewContacts);
                                syncInformations
                                .setTotalSyncedCount(history.Databases[i].NumberItemsInSyncTotal);
                                if (history.Databases[i].NumberItemsInSyncBySource != null
                                        && !history.Databases[i].NumberItemsInSyncBySource.isEmpty()) {
                                    List<NabAccount> nabAccounts = new ArrayList<NabAccount>(
                                            history.Databases[i].NumberItemsInSyncBySource.size());

                                    // Each source account becomes a NabAccount marked synced with
                                    // its item count, and null entries or null keys are skipped.
                                    for (Map.Entry<SyncAccount, Integer> entry : history.Databases[i].NumberItemsInSyncBySource
                                            .entrySet()) {
                                        if (entry != null) {
                                            SyncAccount account = entry.getKey();
                                            if (account != null) {
                                                NabAccount nabAccount = new NabAccount(
                                                        account.getAccountDisplayName(),
                                                        account.getAccountName(),
                                                        account.getAccountType(),
                                                        account.isDefault(),
                                                        account.isReadWrite(),
                                                        true, entry.getValue().intValue());
                                                nabAccounts.add(nabAccount);
                                            }
                                        }
                                    }
                                    // The account list is set only when the per-source map has
                                    // entries, so an empty map leaves it unset on this object.
                                    syncInformations.setListNabAccount(nabAccounts);
                                }
                            }
                        }
                    }
                }

                // The final status comes from getLast, separately from the success search. OK and
                // PARTIAL_OK map to succeeded, CANCELLED maps to cancelled, and any other code
                // maps to failed.
                if (syncHistoryList.getLast() != null) {
                    NabErrors statusResult;
                    SyncRetCode retCode = syncHistoryList.getLast().Status;

                    // final status
                    switch (retCode) {
                    case OK:
                    case PARTIAL_OK:
                        statusResult = NabErrors.CONTACT_SYNC_STATUS_SUCCEEDED;
                        break;
                    case CANCELLED:
                        statusResult = NabErrors.CONTACT_SYNC_STATUS_CANCELLED;
                        break;
                    default:
                        statusResult = NabErrors.CONTACT_SYNC_STATUS_FAILED;
                        break;
                    }
                    syncInformations.setLastSyncStatus(statusResult);
                }
            }

            // get storage
            Storage storage = sdkAccess.getUserDirectory().retrieveStorage(force);

            // Storage is read even when there is no history, so server counts are set in both
            // cases. onUserState loads them again when a RETRIEVE_STORAGE event carries a storage.
            loadStorageInformations(syncInformations, storage);

        } catch (UserDirectoryException e) {
            // Both catch branches wrap the cause in NabException, so callers see a single
            // exception type.
            log.debug(TAG, "readContactInformations UserDirectoryException failed ", e);
            throw new NabException(e);
        } catch (Exception e) {
            log.debug(TAG, "readContactInformations failed ", e);
            throw new NabException(e);
        }

        log.debug(TAG, "readContactInformations = " + syncInformations);
    }

    /**
     * Copies the contact counts of the server storage into the sync informations.
     */
    private void loadStorageInformations(NabSyncInformations syncInformations, Storage storage) {
        // A null storage or a null data list leaves syncInformations unchanged.
        if (storage != null) {
            Data contactStorage = null;
            Data contactStorageNoAccount = null;
            if (storage._datas != null) {
                Iterator<Data> iterator = storage._datas.iterator();
                // Scans for the CONTACT and CONTACT_NO_ACCOUNT entries and stops once both are
                // found. If one type appears twice before the other is found, the later entry
                // wins.
                while (iterator.hasNext()) {
                    Data data = iterator.next();

                    if (data._type == Type.CONTACT) {
                        contactStorage = data;
                    }

                    if (data._type == Type.CONTACT_NO_ACCOUNT) {
                        contactStorageNoAccount = data;
                    }

                    if (contactStorage != null && contactStorageNoAccount != null) {
                        break;
                    }
                }
            }

            if (contactStorage != null) {
                log.debug(TAG, "setStorageInformations : " + (int) contactStorage._number);
                // The CONTACT count becomes the server total, and further down the
                // CONTACT_NO_ACCOUNT count becomes the number to restore.
                syncInformations.setTotalServerCount((int) contactStorage._number);
            }

            if (contactStorageNoAccount != null) {
                log.debug(TAG, "contactStorageNoAccount : " + (int) contactStorageNoAccount._number);
                syncInformations
                .setTotalContactCountToRestore((int) contactStorageNoAccount._number);
            }
        }
    }

    /**
     * Tells whether an account with the same name and type is in the list of sync accounts.
     */
    private static boolean containsSyncAccount(Account account, List<SyncAccount> syncAccounts) {
        boolean containsAccount = false;
        // Null or empty inputs give false. A match needs an equal name and type, while the display
        // name, default and read-write flags are ignored.
        if ((syncAccounts != null) && (account != null) && !syncAccounts.isEmpty()) {

            for (SyncAccount syncAccount : syncAccounts) {
                if (account.getAccountName().equals(syncAccount.getAccountName())
                        && account.getAccountType().equals(syncAccount.getAccountType())) {
                    containsAccount = true;
                    break;
                }
            }
        }
        return containsAccount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean tryToConnect() {
        // Reset first, so that a timeout with no callback returns false.
        serviceConnected = false;
        // The one-element array lets the anonymous observer set a flag that the waiting code
        // reads. Both sides touch it only while holding lock.
        final boolean[] answered = new boolean[1];
        try {
            sdkAccess.getSyncLauncher().registerServiceObserver(new ServiceObserver() {
                @Override
                public void onServiceStarted() {
                    // notify and the flag update happen under lock, so the waiter cannot miss a
                    // callback that fires before it starts waiting: it sees answered already true
                    // and skips the wait.
                    synchronized (lock) {
                        lock.notify();
                        answered[0] = true;
                        serviceConnected = true;
                    }
                }
                @Override
                public void onServiceStopped() {
                    synchronized (lock) {
                        lock.notify();
                        answered[0] = true;
                        serviceConnected = false;
                    }
                }
             });
            // Waiting for connection acknowledge, waits again when interrupted
            synchronized (lock) {
                // Waits at most 60000 ms and skips the wait if a callback has already answered. An
                // interrupt logs, clears serviceConnected and waits again, while a notify or a
                // timeout ends the loop.
                while (true) {
                    try {
                        if (!answered[0])
                            lock.wait(60000);
                    } catch (InterruptedException e) {
                        log.debug(TAG, "tryToConnect An InterruptedException occurred", e);
                        serviceConnected = false;
                        continue;
                    }
                    break;
                }
            }
         } catch (Exception e) {
             // Any failure, including a missing launcher, makes the method return false.
             log.debug(TAG, "tryToConnect A SyncException occurred", e);
             serviceConnected = false;
         }
        return serviceConnected;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setAllowRoaming(boolean autoSync) throws NabException {
        try {
            if (sdkAccess.getSyncLauncher() != null) {
                Map<SyncConfigKey, Object> sCParams = sdkAccess.getSyncLauncher().getSyncParameters();
                // Only SYNC_WHILE_ROAMING is changed, and the parameter named autoSync is the
                // value written under that key.
                sCParams.put(SyncConfigKey.SYNC_WHILE_ROAMING, autoSync);
                sdkAccess.getSyncLauncher().setSyncParameters(sCParams);
            } else {
                log.error(TAG, "setAutoSync invalid getSynclauncher");
            }
        } catch (SyncException e) {
            log.debug(TAG, "setAllowRoaming failed ", e);
            throw new NabException(e);
        }
    }

    /**
     * Generic listener for contact synchronization, used by initiateSyncNow
     */
    static class SyncListener extends CoreServiceListener implements SyncObserver, UserDirectoryObserver{

        final SynchronizationImpl owner;
        /**
         * Counts the results delivered so far. SyncInformationsListener finishes at 2, and
         * retrieveSyncInformations may preset the count to 1.
         */
        protected int resultCount = 0;

        /**
         * Registers with the launcher and then the user directory. A missing service or a
         * registration exception is only logged, so the listener can end up on one service only.
         */
        public SyncListener(SynchronizationImpl owner) {
            super(owner);
            this.owner = owner;
            try {
                owner.log.debug(TAG, "register SyncListener: " + this);
                resultCount = 0;
                if (owner.sdkAccess.getSyncLauncher() != null)
                    owner.sdkAccess.getSyncLauncher().registerSyncObserver(this);
                else
                    owner.log.error(TAG, "register invalid getSynclauncher");
                if (owner.sdkAccess.getUserDirectory() != null)
                    owner.sdkAccess.getUserDirectory().registerObserver(this);
                else
                    owner.log.error(TAG, "register invalid getUserDirectory");
            } catch (SyncException e) {
                owner.log.debug(TAG, "SyncListener", e);
            } catch (UserDirectoryException e) {
                owner.log.debug(TAG, "SyncListener", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void disconnect() {
            // Undoes both registrations made in the constructor, and failures are only logged.
            try {
                owner.log.debug(TAG, "unregister SyncListener: " + this);
                if (owner.sdkAccess.getSyncLauncher() != null)
                    owner.sdkAccess.getSyncLauncher().unregisterSyncObserver(this);
                else
                    owner.log.error(TAG, "unregister invalid getSynclauncher");
                if (owner.sdkAccess.getUserDirectory() != null)
                    owner.sdkAccess.getUserDirectory().unregisterObserver(this);
                else
                    owner.log.error(TAG, "unregister invalid getUserDirectory");
            } catch (SyncException e) {
                owner.log.debug(TAG, "unregister", e);
            } catch (UserDirectoryException e) {
                owner.log.debug(TAG, "unregister", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSyncState(SyncState state, Map<SyncStateKey, Object> states) {
            // START_SYNC reports only failures. OK and SYNC_ALREADY_STARTED send nothing,
            // TRANSFER_MODE_MISMATCH gives 6, INVALID_URL gives 9, ROAMING_NOT_ALLOWED gives 10,
            // and any other code gives 2.
            owner.log.debug(TAG, "onSyncState, state = " + state);
            OperationResult result = null;
            if (state == SyncState.START_SYNC) {
                if ((states != null) && states.containsKey(SyncStateKey.ERROR_CODE)) {
                    SyncRetCode error = (SyncRetCode) states.get(SyncStateKey.ERROR_CODE);
                    if (!error.equals(SyncRetCode.OK)) {
                        if (!error.equals(SyncRetCode.SYNC_ALREADY_STARTED)) {
                            result = new OperationResult();
                            if (error.equals(SyncRetCode.TRANSFER_MODE_MISMATCH)) {
                                owner.log.debug(TAG, "Wifi only, error = " + error);
                                result.setResultCode(6);
                            } else if (error.equals(SyncRetCode.INVALID_URL)) {
                                owner.log.debug(TAG, "INVALID_URL, error = " + error);
                                result.setResultCode(9);
                            } else if (error.equals(SyncRetCode.ROAMING_NOT_ALLOWED)) {
                                owner.log.debug(TAG, "ROAMING_NOT_ALLOWED, error = " + error);
                                result.setResultCode(10);
                            } else {
                                owner.log.debug(TAG, "Network cannot start, error = " + error);
                                result.setResultCode(2);
                            }
                            owner.finishOperation(result);
                        } else {
                            owner.log.debug(TAG, "Sync already started");
                        }
                    }
                }
            } else if (state == SyncState.END_SYNC) {
                // After OK or PARTIAL_OK the information is reloaded and the method returns
                // without a result, leaving onUserState to finish the operation with the storage
                // result.
                owner.log.debug(TAG, "sync terminated");
                if ((states != null) && states.containsKey(SyncStateKey.ERROR_CODE)) {
                    SyncRetCode error = (SyncRetCode) states.get(SyncStateKey.ERROR_CODE);
                    if (error.equals(SyncRetCode.OK) || error.equals(SyncRetCode.PARTIAL_OK)) {
                        try {
                            owner.syncInformations = new NabSyncInformations();
                            owner.readContactInformations(owner.syncInformations, true);
                            // the storage result finishes the operation
                            return;
                        } catch (Throwable t) {
                            // If the reload throws, result is still null and the operation ends
                            // with code 3 below.
                            owner.log.debug(TAG, "onSyncState - readContactInformations Throwable ", t);
                        }
                    } else {
                        // SERVER_OVER_QUOTA gives 5, and TOKEN_EXPIRED or BAD_AUTHENTICATION give
                        // 7.
                        if (error.equals(SyncRetCode.SERVER_OVER_QUOTA)) {
                            result = new OperationResult();
                            result.setResultCode(5);
                        } else if (error.equals(SyncRetCode.TOKEN_EXPIRED)
                                || error.equals(SyncRetCode.BAD_AUTHENTICATION)) {
                            result = new OperationResult();
                            result.setResultCode(7);
                        }
                    }
                }
                // Any other error code, a missing ERROR_CODE or a failed reload falls back to code
                // 3.
                if (result == null) {
                    result = new OperationResult();
                    result.setResultCode(3);
                }
                // end observer
                owner.finishOperation(result);

            } else if (state == SyncState.SUSPENDED) {
                // A suspended sync ends the operation with code 1.
                owner.log.debug(TAG, "sync suspended");
                result = new OperationResult();
                result.setResultCode(1);
                // end observer
                owner.finishOperation(result);
            }

        }

        /**
         * Hook that SyncInformationsListener overrides so it can wait for two results before
         * finishing.
         */
        protected void notifyResult(OperationResult result) {
            owner.finishOperation(result);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUserState(UserState state, Map<UserStateKey, Object> states) {
            // Events are ignored while syncInformations is null, and only RETRIEVE_STORAGE is
            // handled.
            if (owner.syncInformations != null) {
                owner.log.debug(TAG, "onUserState, state = " + state);
                OperationResult result = null;
                if (state == UserState.RETRIEVE_STORAGE) {
                    if ((states != null) && states.containsKey(UserStateKey.ERROR_CODE)) {
                        result = new OperationResult();
                        UserDirectoryRetCode error = (UserDirectoryRetCode) states.get(UserStateKey.ERROR_CODE);
                        // NO_ERROR loads the storage carried by the event into syncInformations
                        // and reports code 0, with the shared object in the extras under
                        // nab_sync_informations.
                        if(error == UserDirectoryRetCode.NO_ERROR){
                            result = null;
                            if (owner.syncInformations != null) {
                                result = new OperationResult();
                                result.setResultCode(0);
                                owner.loadStorageInformations(owner.syncInformations,
                                        (Storage) states.get(UserStateKey.STORAGE));
                                Map<String, Object> extras = new HashMap<String, Object>();
                                extras.put("nab_sync_informations",
                                        owner.syncInformations);
                                result.setExtras(extras);
                            }
                            if (result != null) {
                                notifyResult(result);
                            }
                            return;
                        } else if (error == UserDirectoryRetCode.ERROR_AUTHENTICATION) {
                            result.setResultCode(7);
                        } else {
                            result.setResultCode(1);
                        }
                    } else {
                        result = new OperationResult();
                        result.setResultCode(1);
                    }
                    notifyResult(result);
                }
            }
        }
    }

    /**
     * Collects two results for retrieveSyncInformations: the storage from the inherited
     * onUserState and the pending count from onSyncState. It finishes only when resultCount
     * reaches 2.
     */
    static class SyncInformationsListener extends SyncListener {
        final SynchronizationImpl synchronizationImpl;

        private SyncInformationsListener(SynchronizationImpl owner) {
            super(owner);
            synchronizationImpl = owner;
        }

        /**
         * Make it a do noting because we have two event to handle in this
         * listener, can't be disconnected in only one
         */
        @Override
        public final void disconnect() {

        }

        /**
         * Override super behavior, has has to handle info from SDK API storage
         * and pending count
         *
         * @param result
         */
        @Override
        protected final void notifyResult(OperationResult result) {
            // as we ask two informations from the SDK (Storage and
            // pending count) this listener has to wait the two results
            resultCount++;
            synchronizationImpl.log.debug(TAG, "endUserStateObserver mResult: " + resultCount);
            // the two calls has returned
            if (resultCount >= 2) {
                // notify the result
                synchronizationImpl.log.debug(TAG, "endUserStateObserver calling endObserver: ");
                // Whichever result arrives second finishes the operation, so its own code and
                // extras are what is reported. With storage and pending count both 0, each result
                // carries the same shared object.
                synchronizationImpl.finishOperation(result);
            }
            // unregister observer
            try {
                // The user-directory side unregisters after its result whether or not the
                // operation has finished, because disconnect on this class does nothing.
                synchronizationImpl.log.debug(TAG, "endUserStateObserver getUserDirectory: " + this);
                if (synchronizationImpl.sdkAccess.getUserDirectory() != null)
                    synchronizationImpl.sdkAccess.getUserDirectory().unregisterObserver(this);
                else
                    synchronizationImpl.log.error(TAG, "endUserStateObserver invalid getUserDirectory");
            } catch (UserDirectoryException e) {
                synchronizationImpl.log.debug(TAG, "endUserStateObserver", e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSyncState(SyncState state, Map<SyncStateKey, Object> states) {
            // Only GET_PENDING_COUNT is handled here, and START_SYNC, END_SYNC and SUSPENDED
            // events are ignored.
            if (state == SyncState.GET_PENDING_COUNT) {

                OperationResult result = null;
                result = new OperationResult();

                // the result back from the pending count is not of the same
                // nature of the result back from the storage
                // so that the default result are error
                result.setResultCode(3);

                // Code 3 stays unless the event carries a non-null PENDING_COUNT and
                // syncInformations exists. In that case the count is stored and code 0 is set,
                // with the shared object in the extras.
                if ((states != null) && states.containsKey(SyncStateKey.PENDING_COUNT)
                        && (synchronizationImpl.syncInformations != null)) {
                    Long pendingCount = (Long) states.get(SyncStateKey.PENDING_COUNT);
                    if (pendingCount != null) {
                        synchronizationImpl.syncInformations.setPendingCount(pendingCount.intValue());
                        result.setResultCode(0);
                        Map<String, Object> extras = new HashMap<String, Object>();
                        extras.put("nab_sync_informations", synchronizationImpl.syncInformations);
                        result.setExtras(extras);
                        synchronizationImpl.log.debug(TAG, "onSyncState - GET_PENDING_COUNT : "
                                + pendingCount.intValue());
                    } else {
                        synchronizationImpl.log.error(TAG, "onSyncState - GET_PENDING_COUNT, no result");
                    }
                }

                // wait for the other result to come back
                resultCount++;
                // The count goes up whether or not a pending count was read, so a missing value
                // still counts as one of the two results.
                synchronizationImpl.log.debug(TAG, "endSyncObserver mResult: " + resultCount);
                // the two calls has returned
                if (resultCount >= 2) {
                    // notify the result
                    synchronizationImpl.log.debug(TAG, "endUserStateObserver calling endObserver: ");
                    synchronizationImpl.finishOperation(result);
                }
                // no more interest of listening to this.
                try {
                    // The launcher side unregisters after this event, so later sync events no
                    // longer reach this listener.
                    synchronizationImpl.log.debug(TAG, "endSyncObserver SyncListener: " + this);
                    if (synchronizationImpl.sdkAccess.getSyncLauncher() != null)
                        synchronizationImpl.sdkAccess.getSyncLauncher().unregisterSyncObserver(this);
                    else
                        synchronizationImpl.log.error(TAG, "endSyncObserver invalid getSynclauncher");
                } catch (SyncException e) {
                    synchronizationImpl.log.debug(TAG, "endSyncObserver", e);
                }
            }
            return;
        }
    }
}
