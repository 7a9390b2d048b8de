/*
 * Runs contact sync actions against a remote service and reacts to battery state. Calls such as
 * synchronize and cancelSync fill a parameter map and pass an action to makeServiceCall. That
 * method registers a raw-contacts observer the first time it runs, then dispatches a
 * SyncWsgServiceAsyncTask through NabManager. The task's runOperation authenticates, connects a
 * proxy and performs the action, and its onEnd maps the result code to a delivered result, a
 * reauthentication retry or an error. The manager's flags (syncing, autoSyncEnabled,
 * syncSuspendedBattery, batteryLowPending, forceNewSync) and retry counters are read and written
 * by both the manager and its tasks, so battery events and sync requests interact through them.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.NabBatteryState;
import com.minonia.syncdrive.android.nab.api.NabExternalBattery;
import com.minonia.syncdrive.android.nab.api.NabSyncInformations;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;
import android.database.ContentObserver;
import com.minonia.syncdrive.android.nab.api.NabAccount;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import java.util.List;

public class NabSyncManager implements NabBatteryState {

	static final String logTag = NabSyncManager.class.getSimpleName();
	/**
	 * Local copy of whether a sync is running. It is set true when a SYNCHRONIZE task starts one,
	 * cleared in onEnd, and reloaded from the proxy by refreshSyncState and by the battery
	 * actions.
	 */
	boolean syncing;

	/**
	 * Cached auto-sync setting. isAutoSyncEnabled returns it without asking the proxy, so it is
	 * only as fresh as the last refreshSyncState, SET_AUTO_SYNC or battery action.
	 */
	boolean autoSyncEnabled;
	// last sync informations, returned from the cache while contacts are unchanged
	NabSyncInformations syncInformations;
	/**
	 * Counts consecutive results that the log labels as token expired, for SYNCHRONIZE and
	 * GET_SYNC_INFORMATIONS. onEnd reauthenticates while the count stays at 3 or below, which
	 * allows three retries, and resets it when it reports an error or when a SYNCHRONIZE succeeds.
	 */
	int tokenRetryCount = 0;
	/**
	 * Same retry scheme for results logged as invalid URL, tracked only for SYNCHRONIZE.
	 */
	int invalidUrlRetryCount = 0;
	/**
	 * Supplies the result handler for the sync that BATTERY_OK restarts. When this is null, the
	 * restarted sync runs with no handler, so onEnd sends it nothing.
	 */
	NabSyncManager.NabSyncListener syncListener;
	private final Context context;
	final Log log;
	NabManager nabManager;
	NabExternalBattery externalBattery;
	/**
	 * Created by the first makeServiceCall and read by GET_SYNC_INFORMATIONS and onEnd. It is set
	 * back to null when registration fails, so the next call tries again.
	 */
	NabSyncManager.ContactCountContentObserver contactObserver;
	private volatile boolean batteryChecked = false;
	/**
	 * Optional. When present, synchronize builds a header map from it and stores the map under
	 * sync-headers.
	 */
	private INabParameter syncParameters;
	// auto sync turned off because of battery low
	boolean batteryLowPending = false;
	// sync suspended because of battery low
	boolean syncSuspendedBattery = false;
	/**
	 * Set by cancelSync when the sync to cancel was suspended for battery. The next synchronize
	 * then asks for a new sync instead of a resume, and clears this flag again.
	 */
	boolean forceNewSync = false;

	public NabSyncManager(Context context, final Log log, NabManager nab,
			NabExternalBattery extBattery, INabParameter syncParameters) {
		this.context = context;
		this.log = log;
		nabManager = nab;
		externalBattery = extBattery;
		this.syncParameters = syncParameters;
	}

	/**
	 * Common path for every action: make sure the contacts observer exists, then wrap the action
	 * in a task and hand it to NabManager. The outcome reaches resultHandler later, not through a
	 * return value.
	 */
	private void makeServiceCall(boolean bCheckAuth, NabActions action,
			Map<String, Object> params, NabResultHandler resultHandler) {
		log.debug(logTag, "makeServiceCall : bCheckAuth true action " + action);
		if (contactObserver == null) {
			contactObserver = new NabSyncManager.ContactCountContentObserver();
			try {
			// With notifyForDescendants set to false, only changes reported on the raw-contacts
			// URI itself mark the cached sync informations as dirty.
			context.getContentResolver().registerContentObserver(
					ContactsContract.RawContacts.CONTENT_URI, false, contactObserver);
			} catch (Exception e) {
				log.logException(logTag, "open exception : ", e);
				contactObserver = null;
			}
		}
		if (externalBattery != null && !batteryChecked) {
			batteryChecked = true;
		}
		NabSyncManager.SyncWsgServiceAsyncTask newTask = new NabSyncManager.SyncWsgServiceAsyncTask(
				this, bCheckAuth, action, params,
				resultHandler);
		newTask.dispatch();
	}

	/**
	 * Sets the resume or new-sync flags, then dispatches SYNCHRONIZE with authentication required.
	 * The forceNewSync block runs after the battery block, so if both flags are set the request
	 * ends up as a new sync.
	 */
	public final void synchronize(Map<String, Object> params,
			NabResultHandler resultHandler) throws NabException {
		log.debug(logTag, "synchronize");
		if (params == null)
			params = new HashMap<String, Object>();
		// A sync that low battery interrupted is resumed rather than started over.
		if (syncSuspendedBattery) {
			params.put("sync-force-resume-last-sync", true);
			params.put("sync-force-new-sync", false);
		}
		if (forceNewSync) {
			params.put("sync-force-resume-last-sync", false);
			params.put("sync-force-new-sync", true);
			forceNewSync = false;
		}
		if (syncParameters != null) {
			HashMap<String, String> headerMap = new HashMap<String, String>();
			headerMap.put(syncParameters.getApiKey(), syncParameters.getClientSecret());
			headerMap.put(syncParameters.getApiUrl(), syncParameters.getClientId());
			params.put("sync-headers", headerMap);
		}
		// Cleared before dispatch. The task sets it again if the device is still on battery, so
		// the flag always reflects the latest attempt.
		syncSuspendedBattery = false;
		makeServiceCall(true, NabActions.SYNCHRONIZE, params, resultHandler);
	}

	/**
	 * Does nothing unless authentication has been attempted. A battery-suspended sync is not
	 * cancelled remotely; the method only sets forceNewSync so the next synchronize starts fresh.
	 * Otherwise it cancels directly through the given proxy, or, when proxy is null, dispatches a
	 * CANCEL_SYNC task that has no result handler.
	 */
	protected final void cancelSync(NabProxy proxy) throws NabException {
		log.debug(logTag, "myCancel");
		if (!nabManager.isAuthAttempted()) {
			log.debug(logTag, "cancel, no sync processing");
		} else {
			if (syncSuspendedBattery) {
				forceNewSync = true;
				syncSuspendedBattery = false;
			} else {
				if (proxy == null) {
					makeServiceCall(true, NabActions.CANCEL_SYNC, null, null);
				} else {
					// Taken by BATTERY_LOW, which calls from inside a running task whose proxy is
					// already connected.
					proxy.getSynchronization().cancelOngoingSyncOp();
				}
			}
		}
	}

	/**
	 * Copies the auto-sync and syncing state from a connected proxy into the cached fields. If a
	 * NabException occurs, it is only logged, and any field read before it stays updated.
	 */
	public final void refreshSyncState(NabProxy proxy) {
		try {
			autoSyncEnabled = proxy.getSynchronization().isAutoSyncEnabled();
			syncing = proxy.getSynchronization().isSyncing();
			setSyncing(syncing);
		} catch (NabException e) {
			log.logException(logTag, "setAutoSync", e);
		}
	}

	public final boolean isAutoSyncEnabled()
			throws NabException {
		log.debug(logTag, "isAutoSyncEnabled");
		return autoSyncEnabled;
	}

	public final void setSyncing(boolean state) {
		if (syncing != state) {
			syncing = state;
		}
	}

	/**
	 * Decides when the cached sync informations are stale: after any raw-contacts change, or once
	 * more than 5000 ms have passed since markRefreshed. A new observer starts dirty, so the first
	 * GET_SYNC_INFORMATIONS fetches from the service.
	 */
	static class ContactCountContentObserver extends ContentObserver {
	    private boolean dirty;
	    private long lastRefreshTime;

	    ContactCountContentObserver() {
	        // With a null Handler, Android delivers onChange on a binder thread rather than on a
	        // looper.
	        super(null);
	        this.dirty = true;
	        this.lastRefreshTime = System.currentTimeMillis();
	    }

	    @Override
	    public synchronized void onChange(boolean selfChange) {
	        this.dirty = true;
	    }

	    /**
	     * Example: after markRefreshed at 10000 ms with no contact change, a check at 14000 gives
	     * false (4000 is not above 5000), and a check at 15001 gives true.
	     */
	    public final boolean needsRefresh() {
	        return this.dirty || System.currentTimeMillis() - this.lastRefreshTime > 5000;
	    }

	    public final void markRefreshed() {
	        this.dirty = false;
	        this.lastRefreshTime = System.currentTimeMillis();
	    }
	}

	public interface NabSyncListener {
	    NabResultHandler getResultHandler();
	}

	/**
	 * Carries out one action. runOperation performs it on the connected proxy and changes the
	 * owning manager's flags. onEnd turns the OperationResult into a delivered result, a retry or
	 * an error, then disconnects the proxy.
	 */
	public static class SyncWsgServiceAsyncTask extends WsgServiceAsyncTask {
	    private boolean checkAuth;
	    final NabSyncManager syncManager;

	    public SyncWsgServiceAsyncTask(NabSyncManager nabSyncManager, boolean bCheckAuth, NabActions actions, Map<String, Object> params, NabResultHandler resultHandler) {
	        super(nabSyncManager.log, actions, params, resultHandler, nabSyncManager.nabManager);
	        this.checkAuth = true;
	        this.syncManager = nabSyncManager;
	        this.checkAuth = bCheckAuth;
	    }

	    /**
	     * The remote setting is written first. If that call throws, the cached flag keeps its old
	     * value.
	     */
	    private void setAutoSync(boolean set, boolean sticky) throws NabException {
	        proxy.getSynchronization().setAutoSync(set, null);
	        this.syncManager.autoSyncEnabled = set;
	    }

	    @Override
	    protected final OperationResult runOperation() {
	        NabException exception = null;
	        // A non-null result here means authentication or connection failed. The action is then
	        // skipped, and that code-3 result is returned unchanged.
	        OperationResult result = tryAuthenticate(this.checkAuth);
	        if (result == null) {
	            try {
	                switch (this.actions) {
	                    case SYNCHRONIZE:
	                        // A missing battery monitor counts as external power, so in that case
	                        // the battery check never blocks a sync.
	                        if (this.syncManager.externalBattery == null || this.syncManager.externalBattery.isExternalPower()) {
	                            if (proxy.getSynchronization().isSyncing()) {
	                                this.syncManager.log.debug(NabSyncManager.logTag, "SYNCHRONIZE sync already in progress");
	                                result = new OperationResult();
	                                // Code 11 reports that a sync is already running instead of
	                                // starting a second one.
	                                result.setResultCode(11);
	                                break;
	                            }
	                            // This task is passed as the observer. The syncing flag set next
	                            // is cleared by onEnd when a SYNCHRONIZE result arrives.
	                            result = proxy.getSynchronization().initiateSyncNow(this.params, null, this);
	                            this.syncManager.setSyncing(true);
	                            break;
	                        }
	                        // on battery: the sync is suspended until external power comes back
	                        result = new OperationResult();
	                        result.setResultCode(8);
	                        // BATTERY_OK checks this flag to restart the sync, and synchronize
	                        // turns it into a resume request.
	                        this.syncManager.syncSuspendedBattery = true;
	                        break;
	                    case SET_ALLOW_ROAMING:
	                        // Requires a Boolean under nab_allow_roaming. SET_NETWORK and
	                        // SET_AUTO_SYNC below likewise need their keys present.
	                        proxy.getSynchronization().setAllowRoaming(((Boolean) this.params.get("nab_allow_roaming")).booleanValue());
	                        result = new OperationResult();
	                        break;
	                    case CANCEL_SYNC:
	                        proxy.getSynchronization().cancelOngoingSyncOp();
	                        result = new OperationResult();
	                        break;
	                    case SET_NETWORK:
	                        proxy.getSynchronization().setNetWork(((Boolean) this.params.get("nab_only_wifi")).booleanValue());
	                        result = new OperationResult();
	                        break;
	                    case SET_AUTO_SYNC:
	                        setAutoSync(((Boolean) this.params.get("nab_auto_sync")).booleanValue(), false);
	                        result = new OperationResult();
	                        break;
	                    case SET_SYNC_ACCOUNT:
	                        // Expects a List of NabAccount under nab_accounts; the raw cast is not
	                        // checked.
	                        List<NabAccount> nabAccounts = (List) this.params.get("nab_accounts");
	                        proxy.getSynchronization().setSyncAccounts(nabAccounts, null);
	                        result = new OperationResult();
	                        break;
	                    case GET_SYNC_ACCOUNT:
	                        List<NabAccount> accounts = proxy.getSynchronization().getSyncAccounts();
	                        // When the list is null, result stays null, and run then does not call
	                        // onEnd.
	                        if (accounts != null) {
	                            Map<String, Object> extra = new HashMap();
	                            extra.put("nab_accounts", accounts);
	                            result = new OperationResult();
	                            result.setExtras(extra);
	                            break;
	                        }
	                        break;
	                    case BATTERY_OK:
	                        // Live state is reloaded first so the decisions below use current
	                        // values, not the cache.
	                        this.syncManager.autoSyncEnabled = proxy.getSynchronization().isAutoSyncEnabled();
	                        this.syncManager.syncing = proxy.getSynchronization().isSyncing();
	                        this.syncManager.log.debug(NabSyncManager.logTag, "BATTERY_OK mAutoSync" + this.syncManager.autoSyncEnabled + " mSyncing " + this.syncManager.syncing + " _syncSuspendedBattery " + this.syncManager.syncSuspendedBattery);
	                        // resume the sync suspended by battery low
	                        if (this.syncManager.syncSuspendedBattery && !this.syncManager.syncing) {
	                            // Cleared so the restarted synchronize requests a resume rather
	                            // than a new sync.
	                            this.syncManager.forceNewSync = false;
	                            this.syncManager.setSyncing(true);
	                            this.syncManager.log.debug(NabSyncManager.logTag, "notifySyncListener : send syncing");
	                            NabResultHandler resultHandler = null;
	                            if (this.syncManager.syncListener != null) {
	                                resultHandler = this.syncManager.syncListener.getResultHandler();
	                            } else {
	                                this.syncManager.log.error(NabSyncManager.logTag, "notifySyncListener : mSyncListener null!");
	                            }
	                            // Runs while syncSuspendedBattery is still true, so synchronize
	                            // sets sync-force-resume-last-sync. The flag is cleared only
	                            // afterwards. This dispatches a new task rather than syncing
	                            // inline.
	                            this.syncManager.synchronize(null, resultHandler);
	                        }
	                        this.syncManager.syncSuspendedBattery = false;
	                        // Auto sync is switched back on only if BATTERY_LOW turned it off and
	                        // it is still off.
	                        if (this.syncManager.batteryLowPending && !this.syncManager.autoSyncEnabled) {
	                            this.syncManager.batteryLowPending = false;
	                            setAutoSync(true, false);
	                        }
	                        result = new OperationResult();
	                        break;
	                    case BATTERY_LOW:
	                        this.syncManager.autoSyncEnabled = proxy.getSynchronization().isAutoSyncEnabled();
	                        this.syncManager.syncing = proxy.getSynchronization().isSyncing();
	                        this.syncManager.log.debug(NabSyncManager.logTag, "BATTERY_LOW mAutoSync" + this.syncManager.autoSyncEnabled + " mSyncing " + this.syncManager.syncing);
	                        // cancelSync runs before the flag is set here, so it cancels through
	                        // this task's proxy. If the flag was already set by an earlier event,
	                        // cancelSync only sets forceNewSync and clears the flag, and the line
	                        // after sets it again.
	                        if (this.syncManager.syncing) {
	                            this.syncManager.cancelSync(proxy);
	                            this.syncManager.syncSuspendedBattery = true;
	                        }
	                        // Reset first, then set only when this call turns auto sync off, so
	                        // the flag records that this handler disabled it.
	                        this.syncManager.batteryLowPending = false;
	                        if (this.syncManager.autoSyncEnabled) {
	                            this.syncManager.batteryLowPending = true;
	                            setAutoSync(false, false);
	                        }
	                        result = new OperationResult();
	                        break;
	                    case GET_SYNC_INFORMATIONS:
	                        // Fetches from the service only when no sync is running and the
	                        // observer reports stale data. Otherwise it answers from the cached
	                        // syncInformations, which is null before the first successful fetch.
	                        // Requires a Boolean under nab_sync_informations_full.
	                        if (!this.syncManager.syncing && this.syncManager.contactObserver.needsRefresh()) {
	                            proxy.getSynchronization().retrieveSyncInformations(this, (Boolean) this.params.get("nab_sync_informations_full"));
	                            // A partial request gets the cached copy right away. A full
	                            // request leaves result null, so run does not call onEnd.
	                            if (!((Boolean) this.params.get("nab_sync_informations_full")).booleanValue()) {
	                                this.syncManager.log.debug(NabSyncManager.logTag, "GET_SYNC_INFORMATIONS partially taken in the cache");
	                                Map<String, Object> partialExtras = new HashMap();
	                                partialExtras.put("nab_sync_informations", this.syncManager.syncInformations);
	                                result = new OperationResult();
	                                result.setExtras(partialExtras);
	                                break;
	                            }
	                            break;
	                        }
	                        this.syncManager.log.debug(NabSyncManager.logTag, "GET_SYNC_INFORMATIONS taken in the cache");
	                        HashMap<String, Object> fullExtras = new HashMap();
	                        fullExtras.put("nab_sync_informations", this.syncManager.syncInformations);
	                        result = new OperationResult();
	                        result.setExtras(fullExtras);
	                        break;
	                }
	            } catch (NabException e) {
	                exception = e;
	            }
	            // Any NabException from the action becomes code 3. A result that was already built
	            // keeps its extras but has its code overwritten.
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
	                            // Code 0 caches any returned sync informations, delivers the
	                            // extras, resets both retry counters and refreshes remote
	                            // activity.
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
	                            // Example: consecutive code-7 results raise the counter to 1, 2
	                            // and 3, and each one reauthenticates. The fourth makes it 4,
	                            // which falls through to the reset and the error report.
	                            if (result.getResultCode() == 7) {
	                                this.syncManager.log.debug(NabSyncManager.logTag, "Sync Operation RESULT_TOKEN_EXPIRED " + this.syncManager.tokenRetryCount);
	                                this.syncManager.tokenRetryCount++;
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
	                            // Reached for any other nonzero code and when retries run out.
	                            // Both counters are reset, so the next sync starts with a full set
	                            // of retries.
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
	                                    // Unlike SYNCHRONIZE, the caller still gets a result right
	                                    // away: the cached sync informations, or an empty map when
	                                    // none are cached yet.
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
	                            // Only tokenRetryCount is reset on this path; invalidUrlRetryCount
	                            // keeps its value.
	                            this.syncManager.tokenRetryCount = 0;
	                            notifyError(new NabException(result.getResultCode()));
	                            break;
	                        }
	                        break;
	                    default:
	                        // For every other action, a nonzero code goes to notifyError and code
	                        // 0 delivers the extras, which may be null.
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
	        // Releases the proxy that tryAuthenticate created for this task.
	        disconnect();
	    }
	}
}
