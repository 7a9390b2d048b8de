package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.NabAccount;
import com.minonia.syncdrive.android.nab.api.NabSyncInformations;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one NabActions operation on a proxy and maps result codes to callbacks, with token and
 * invalid-URL retries.
 */
public class NabSyncManager$SyncWsgServiceAsyncTask extends WsgServiceAsyncTask {
    private boolean checkAuth;
    final NabSyncManager syncManager;

    public NabSyncManager$SyncWsgServiceAsyncTask(NabSyncManager nabSyncManager, boolean bCheckAuth, NabActions actions, Map<String, Object> params, NabResultHandler resultHandler) {
        super(nabSyncManager.log, actions, params, resultHandler, nabSyncManager.nabManager);
        this.checkAuth = true;
        this.syncManager = nabSyncManager;
        // The constructor argument overrides the default of true set just above.
        this.checkAuth = bCheckAuth;
    }

    /**
     * The sticky argument is not used by this method.
     */
    private void setAutoSync2(boolean set, boolean sticky) throws NabException {
        proxy.getSynchronization2().setAutoSync(set, null);
        this.syncManager.autoSyncEnabled = set;
    }

    @Override
    protected final OperationResult runOperation() {
        NabException exception = null;
        // A non-null result means authentication or connection failed, so no operation runs.
        OperationResult result = tryAuthenticate(this.checkAuth);
        if (result == null) {
            try {
                switch (this.actions) {
                    case SYNCHRONIZE:
                        // Sync runs only when there is no battery monitor or the device is on
                        // external power. Otherwise it is suspended with code 8.
                        if (this.syncManager.externalBattery == null || this.syncManager.externalBattery.isExternalPower()) {
                            if (proxy.getSynchronization2().isSyncing()) {
                                this.syncManager.log.debug(NabSyncManager.logTag, "SYNCHRONIZE sync already in progress");
                                result = new OperationResult();
                                result.setResultCode(11);
                                break;
                            }
                            // May run asynchronously with this task as observer. A null result
                            // skips onEnd in run and leaves the final callback to the proxy.
                            result = proxy.getSynchronization2().initiateSyncNow(this.params, null, this);
                            this.syncManager.setSyncing(true);
                            break;
                        }
                        // on battery: the sync is suspended until external power comes back
                        result = new OperationResult();
                        result.setResultCode(8);
                        this.syncManager.syncSuspendedBattery = true;
                        break;
                    case SET_ALLOW_ROAMING:
                        proxy.getSynchronization2().setAllowRoaming(((Boolean) this.params.get("nab_allow_roaming")).booleanValue());
                        result = new OperationResult();
                        break;
                    case CANCEL_SYNC:
                        proxy.getSynchronization2().cancelOngoingSyncOp();
                        result = new OperationResult();
                        break;
                    case SET_NETWORK:
                        proxy.getSynchronization2().setNetWork(((Boolean) this.params.get("nab_only_wifi")).booleanValue());
                        result = new OperationResult();
                        break;
                    case SET_AUTO_SYNC:
                        setAutoSync2(((Boolean) this.params.get("nab_auto_sync")).booleanValue(), false);
                        result = new OperationResult();
                        break;
                    case SET_SYNC_ACCOUNT:
                        // An unchecked cast; the list elements are not checked here.
                        List<NabAccount> nabAccounts = (List) this.params.get("nab_accounts");
                        proxy.getSynchronization2().setSyncAccounts(nabAccounts, null);
                        result = new OperationResult();
                        break;
                    case GET_SYNC_ACCOUNT:
                        List<NabAccount> accounts = proxy.getSynchronization2().getSyncAccounts();
                        // When there are no accounts, result stays null, so run calls no onEnd for
                        // this action.
                        if (accounts != null) {
                            Map<String, Object> extra = new HashMap();
                            extra.put("nab_accounts", accounts);
                            result = new OperationResult();
                            result.setExtras(extra);
                            break;
                        }
                        break;
                    case BATTERY_OK:
                        this.syncManager.autoSyncEnabled = proxy.getSynchronization2().isAutoSyncEnabled();
                        this.syncManager.syncing = proxy.getSynchronization2().isSyncing();
                        this.syncManager.log.debug(NabSyncManager.logTag, "BATTERY_OK mAutoSync" + this.syncManager.autoSyncEnabled + " mSyncing " + this.syncManager.syncing + " _syncSuspendedBattery " + this.syncManager.syncSuspendedBattery);
                        // resume the sync suspended by battery low
                        if (this.syncManager.syncSuspendedBattery && !this.syncManager.syncing) {
                            this.syncManager.forceNewSync = false;
                            this.syncManager.setSyncing(true);
                            this.syncManager.log.debug(NabSyncManager.logTag, "notifySyncListener : send syncing");
                            NabResultHandler resultHandler = null;
                            if (this.syncManager.syncListener != null) {
                                resultHandler = this.syncManager.syncListener.getResultHandler();
                            } else {
                                this.syncManager.log.error(NabSyncManager.logTag, "notifySyncListener : mSyncListener null!");
                            }
                            this.syncManager.synchronize(null, resultHandler);
                        }
                        this.syncManager.syncSuspendedBattery = false;
                        // Turns auto sync back on only if BATTERY_LOW turned it off.
                        if (this.syncManager.batteryLowPending && !this.syncManager.autoSyncEnabled) {
                            this.syncManager.batteryLowPending = false;
                            setAutoSync2(true, false);
                        }
                        result = new OperationResult();
                        break;
                    case BATTERY_LOW:
                        this.syncManager.autoSyncEnabled = proxy.getSynchronization2().isAutoSyncEnabled();
                        this.syncManager.syncing = proxy.getSynchronization2().isSyncing();
                        this.syncManager.log.debug(NabSyncManager.logTag, "BATTERY_LOW mAutoSync" + this.syncManager.autoSyncEnabled + " mSyncing " + this.syncManager.syncing);
                        // The flag is set after cancelSync, so cancelSync takes its cancel path
                        // rather than the suspended path.
                        if (this.syncManager.syncing) {
                            this.syncManager.cancelSync(proxy);
                            this.syncManager.syncSuspendedBattery = true;
                        }
                        // Cleared first, so a low-battery event with auto sync already off never
                        // re-enables it later.
                        this.syncManager.batteryLowPending = false;
                        if (this.syncManager.autoSyncEnabled) {
                            this.syncManager.batteryLowPending = true;
                            setAutoSync2(false, false);
                        }
                        result = new OperationResult();
                        break;
                    case GET_SYNC_INFORMATIONS:
                        // contactObserver is null if registration failed, which would throw here.
                        // The server is queried only when idle and the data is stale.
                        if (!this.syncManager.syncing && this.syncManager.contactObserver.needsRefresh()) {
                            // When a full retrieval is requested, the proxy reports back through
                            // this observer and result stays null.
                            proxy.getSynchronization2().retrieveSyncInformations(this, (Boolean) this.params.get("nab_sync_informations_full"));
                            if (!((Boolean) this.params.get("nab_sync_informations_full")).booleanValue()) {
                                this.syncManager.log.debug(NabSyncManager.logTag, "GET_SYNC_INFORMATIONS partially taken in the cache");
                                Map<String, Object> extra1 = new HashMap();
                                extra1.put("nab_sync_informations", this.syncManager.syncInformations);
                                result = new OperationResult();
                                result.setExtras(extra1);
                                break;
                            }
                            break;
                        }
                        this.syncManager.log.debug(NabSyncManager.logTag, "GET_SYNC_INFORMATIONS taken in the cache");
                        HashMap<String, Object> extra2 = new HashMap();
                        extra2.put("nab_sync_informations", this.syncManager.syncInformations);
                        result = new OperationResult();
                        result.setExtras(extra2);
                        break;
                }
            } catch (NabException e) {
                exception = e;
            }
            // Any NabException becomes result code 3, and the partial result is kept if one
            // exists.
            if (exception != null) {
                this.syncManager.log.logException(NabSyncManager.logTag, "Operation Result Code " + exception.getErrorCode(), exception, new Object[0]);
                if (result == null) {
                    result = new OperationResult();
                }
                result.setResultCode(3);
            }
        }
        return result;
    }

    @Override
    public void onEnd(OperationResult result) {
        this.syncManager.log.debug(NabSyncManager.logTag, "onEnd : " + this.actions);
        if (hasResultHandler()) {
            try {
                switch (this.actions) {
                    case SYNCHRONIZE:
                        if (result != null) {
                            this.syncManager.log.debug(NabSyncManager.logTag, "Sync Operation Result Code " + result.getResultCode());
                            this.syncManager.setSyncing(false);
                            if (result.getResultCode() == 0) {
                                if (result.getExtras() != null) {
                                    this.syncManager.contactObserver.markRefreshed();
                                    this.syncManager.syncInformations = (NabSyncInformations) result.getExtras().get("nab_sync_informations");
                                }
                                sendResult(this.actions, result.getExtras());
                                this.syncManager.tokenRetryCount = 0;
                                this.syncManager.invalidUrlRetryCount = 0;
                                this.syncManager.nabManager.getRemoteAccess().refreshActivity();
                                break;
                            }
                            if (result.getResultCode() == 7) {
                                this.syncManager.log.debug(NabSyncManager.logTag, "Sync Operation RESULT_TOKEN_EXPIRED " + this.syncManager.tokenRetryCount);
                                this.syncManager.tokenRetryCount++;
                                // Up to 3 token re-authentications: the 4th consecutive code 7
                                // reports the error. Counters reset on success or on any reported
                                // error.
                                if (this.syncManager.tokenRetryCount <= 3) {
                                    this.syncManager.nabManager.authenticate(this.params, getResultHandler(), true);
                                    break;
                                }
                                this.syncManager.log.debug(NabSyncManager.logTag, "Sync Operation nb of token retries reached");
                            } else if (result.getResultCode() == 9) {
                                this.syncManager.log.debug(NabSyncManager.logTag, "Sync Operation RESULT_INVALID_URL " + this.syncManager.invalidUrlRetryCount);
                                this.syncManager.invalidUrlRetryCount++;
                                if (this.syncManager.invalidUrlRetryCount <= 3) {
                                    this.syncManager.log.debug(NabSyncManager.logTag, "Sync Operation RESULT_INVALID_URL, getNewAuthenticationToken");
                                    this.syncManager.nabManager.authenticate(this.params, getResultHandler(), true);
                                    break;
                                }
                            } else if ((result.getResultCode() == 2 || result.getResultCode() == 1) && this.syncManager.syncSuspendedBattery) {
                                result.setResultCode(8);
                            }
                            this.syncManager.tokenRetryCount = 0;
                            this.syncManager.invalidUrlRetryCount = 0;
                            notifyError(new NabException(result.getResultCode()));
                            break;
                        }
                        break;
                    case GET_SYNC_INFORMATIONS:
                        if (result != null) {
                            if (result.getResultCode() == 0) {
                                if (result.getExtras() != null) {
                                    this.syncManager.contactObserver.markRefreshed();
                                    this.syncManager.syncInformations = (NabSyncInformations) result.getExtras().get("nab_sync_informations");
                                }
                                sendResult(this.actions, result.getExtras());
                                break;
                            }
                            if (result.getResultCode() == 7) {
                                this.syncManager.log.debug(NabSyncManager.logTag, "GET_SYNC_INFORMATIONS Operation RESULT_TOKEN_EXPIRED " + this.syncManager.tokenRetryCount);
                                this.syncManager.tokenRetryCount++;
                                if (this.syncManager.tokenRetryCount <= 3) {
                                    // On re-authentication the cached informations, which may be
                                    // empty, are still sent so the caller gets a response.
                                    this.syncManager.nabManager.authenticate(this.params, getResultHandler(), false);
                                    Map<String, Object> extra = new HashMap();
                                    if (this.syncManager.syncInformations != null) {
                                        extra.put("nab_sync_informations", this.syncManager.syncInformations);
                                    }
                                    result.setExtras(extra);
                                    sendResult(this.actions, result.getExtras());
                                    break;
                                }
                                this.syncManager.log.debug(NabSyncManager.logTag, "GET_SYNC_INFORMATIONS Operation nb of token retries reached");
                            }
                            this.syncManager.tokenRetryCount = 0;
                            notifyError(new NabException(result.getResultCode()));
                            break;
                        }
                        break;
                    default:
                        if (result != null) {
                            this.syncManager.log.debug(NabSyncManager.logTag, "Operation Result Code " + result.getResultCode());
                            this.syncManager.log.debug(NabSyncManager.logTag, "Operation Result Extra : " + result.getExtras());
                            if (result.getResultCode() != 0) {
                                notifyError(new NabException(result.getResultCode()));
                                break;
                            }
                            sendResult(this.actions, result.getExtras());
                            break;
                        }
                        break;
                }
            } catch (Exception e) {
                this.syncManager.log.logException(NabSyncManager.logTag, "onEnd", e, new Object[0]);
            }
        }
        disconnect();
    }
}
