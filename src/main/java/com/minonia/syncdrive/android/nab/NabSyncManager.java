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

/**
 * Tracks sync, auto-sync and battery state for contact sync and sends each action to a
 * SyncWsgServiceAsyncTask that runs through NabManager.
 */
public class NabSyncManager implements NabBatteryState {

	static final String logTag = NabSyncManager.class.getSimpleName();
	boolean syncing;

	boolean autoSyncEnabled;
	// last sync informations, returned from the cache while contacts are unchanged
	NabSyncInformations syncInformations;
	int tokenRetryCount = 0;
	int invalidUrlRetryCount = 0;
	NabSyncManager$NabSyncListener syncListener;
	private final Context context;
	final Log log;
	NabManager nabManager;
	NabExternalBattery externalBattery;
	NabSyncManager$ContactCountContentObserver contactObserver;
	/**
	 * Once set it is never cleared here, so the check counts once per manager.
	 */
	private volatile boolean batteryChecked = false;
	private INabParameter syncParameters;
	// auto sync turned off because of battery low
	boolean batteryLowPending = false;
	// sync suspended because of battery low
	boolean syncSuspendedBattery = false;
	/**
	 * Set when a cancel hits a battery-suspended sync, so the next synchronize starts fresh
	 * instead of resuming.
	 */
	boolean forceNewSync = false;

	public NabSyncManager(Context context2, final Log log, NabManager nab,
			NabExternalBattery extBattery, INabParameter syncParameters) {
		context = context2;
		this.log = log;
		nabManager = nab;
		externalBattery = extBattery;
		this.syncParameters = syncParameters;
	}

	private void makeServiceCall(boolean bCheckAuth, NabActions action,
			Map<String, Object> params, NabResultHandler resultHandler) {
		log.debug(logTag, "makeServiceCall : bCheckAuth true action " + action);
		// The observer is registered once, on the first service call. If registration throws, the
		// field goes back to null and the next call tries again.
		if (contactObserver == null) {
			contactObserver = new NabSyncManager$ContactCountContentObserver();
			try {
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
		NabSyncManager$SyncWsgServiceAsyncTask newTask = new NabSyncManager$SyncWsgServiceAsyncTask(
				this, bCheckAuth, action, params,
				resultHandler);
		newTask.dispatch();
	}

	/**
	 * Adds the resume or new-sync flags and the header map to params, then dispatches a
	 * SYNCHRONIZE call. A null params map is replaced with an empty one.
	 */
	public final void synchronize(Map<String, Object> params,
			NabResultHandler resultHandler) throws NabException {
		log.debug(logTag, "synchronize");
		if (params == null)
			params = new HashMap<String, Object>();
		if (syncSuspendedBattery) {
			params.put("sync-force-resume-last-sync", true);
			params.put("sync-force-new-sync", false);
		}
		// This runs after the battery check, so when both flags are set the new-sync values win.
		if (forceNewSync) {
			params.put("sync-force-resume-last-sync", false);
			params.put("sync-force-new-sync", true);
			forceNewSync = false;
		}
		if (syncParameters != null) {
			HashMap<String, String> headerMap = new HashMap<String, String>();
			// Both values come from syncParameters, so the map holds two entries unless getApiKey
			// and getApiUrl return equal keys.
			headerMap.put(syncParameters.getApiKey(), syncParameters.getClientSecret());
			headerMap.put(syncParameters.getApiUrl(), syncParameters.getClientId());
			params.put("sync-headers", headerMap);
		}
		// The suspension is consumed here. The task sets it again if the device is still on
		// battery.
		syncSuspendedBattery = false;
		makeServiceCall(true, NabActions.SYNCHRONIZE, params, resultHandler);
	}

	/**
	 * Does nothing before any authentication attempt. A battery-suspended sync is only marked for
	 * a fresh start, since nothing is running to cancel.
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
				// With no proxy the cancel goes through a new task. With a live proxy it is sent
				// directly.
				if (proxy == null) {
					makeServiceCall(true, NabActions.CANCEL_SYNC, null, null);
				} else {
					proxy.getSynchronization2().cancelOngoingSyncOp();
				}
			}
		}
	}

	/**
	 * Reads both flags from the proxy. On a NabException the cached values are left as they were.
	 */
	public final void refreshSyncState(NabProxy proxy) {
		try {
			autoSyncEnabled = proxy.getSynchronization2().isAutoSyncEnabled();
			syncing = proxy.getSynchronization2().isSyncing();
			setSyncing(syncing);
		} catch (NabException e) {
			log.logException(logTag, "setAutoSync", e);
		}
	}

	public final boolean isAutoSyncEnabled2()
			throws NabException {
		log.debug(logTag, "isAutoSyncEnabled");
		return autoSyncEnabled;
	}

	public final void setSyncing(boolean state) {
		if (syncing != state) {
			syncing = state;
		}
	}
}
