package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.Map;

/**
 * Runs a sync on the adapter thread and blocks it on _syncLock until a sync-state or service
 * callback wakes it; results reach SyncResult only through _retCode.
 */
public class ABSyncAdapter extends AbstractThreadedSyncAdapter implements
		ServiceObserver, SyncObserver {
	/**
	 * Sync extra: wait for the end of a sync instead of starting one.
	 */
	public static final String PARAM_EMPTY_SYNC = "exmpty_sync";

	private static final String TAG = "ABSyncAdapter - ";

	/**
	 * Local flag for enabling verbose debugging traces.
	 */
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;

	/** Synchronization object. */
	private static final Object _syncLock = new Object();

	/** Set under _syncLock when the started sync has ended or the waiter is released. */
	private boolean _bSyncReleased = false;

	protected ApiInstance _api = null;
	protected SyncLauncher _syncLauncher = null;

	/** Device is started ? */
	private boolean _bServiceStarted = false;

	/** Return code at end of sync. */
	protected SyncRetCode _retCode = null;

	/** Indicates observer registered. */
	private boolean _bSyncObserverRegistered = false;

	// Ids passed to the API factory
	protected int _iresServicefactory = -1;
	protected int _iresAccount = -1;
	protected Context _context = null;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            interface to application environment
	 */
	public ABSyncAdapter(Context context, String authority) {
		// The second argument is autoInitialize set to true.
		super(context, true);

		_context = context;
		if(LOCAL_DEBUG)
		Log.d(CoreConfig.logTag, TAG + "ABSyncAdapter");
	}

	/**
	 * Release the library.
	 */
	public void onClose() {
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onClose");
		synchronized (_syncLock) {
			// Wakes a thread blocked in onPerformSync so it is not left waiting after the library
			// is released.
			_bSyncReleased = true;
			_syncLock.notify();
		}

		if (_syncLauncher != null && _bSyncObserverRegistered) {
			try {
				_syncLauncher.unregisterServiceObserver(this);
				_bSyncObserverRegistered = false;
			} catch (SyncException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "onClose: SyncException", e);
			}
		}

		// release the API
		try {
			ApiLauncherFactory.closeInstance(_context, true);
		} catch (ApiException e) {
			Log.e(CoreConfig.logTag, TAG
					+ "onClose: exception", e);
		}
	}

	/**
	 * Prepare all databases needed for the Sync depends on the authority.
	 * 
	 * @param authority
	 *            content provider authority.
	 * @return array of SyncDatabase, or null if the authority is not supported.
	 */
	protected SyncDatabase[] createDatabases(String authority) {
		SyncDatabase[] lDatabases = null;
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "createDatabases, authority = "
				+ authority);

		if (authority.equals(ContactsContract.AUTHORITY)) {
			if(CoreConfig.DEBUG)
				Log.d(CoreConfig.logTag, TAG
					+ "createDatabases: "
					+ " then perfom sync for CONTACT");

			lDatabases = new SyncDatabase[] { SyncDatabase.CONTACT };
		} else if (authority
				.equals(CalendarTools.Calendars.calendarAuthority)) {
			if(CoreConfig.DEBUG)
				Log.d(CoreConfig.logTag, TAG
					+ "createDatabases: "
					+ " then perfom sync for EVENT");
			lDatabases = new SyncDatabase[] { SyncDatabase.EVENT };
		} else {
			Log.e(CoreConfig.logTag, TAG
					+ "createDatabases: this authority is not supported "
					+ authority);
		}
		return lDatabases;

	}

	/**
	 * This method is called when data needs to be exchanged between application
	 * and sync.
	 * 
	 * @param account
	 *            sync account.
	 * @param extras
	 *            sync parameters.
	 * @param authority
	 *            content provider authority.
	 * @param provider
	 *            content provider client.
	 * @param syncResult
	 *            synchronization result.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {

		if(CoreConfig.DEBUG)
		Log.d(CoreConfig.logTag, TAG + "onPerformSync, authority = "
				+ authority);

		// In case of initialization failed
		_bServiceStarted = false;

		initApp();

		// Polls once a second; repeat starts at 1 and gives up at 60, so the wait is about 59
		// seconds at most.
		waitForServiceStarted();
		// Check device service start
		if (_bServiceStarted == false) {
			Log.w(CoreConfig.logTag, TAG
					+ "onPerformSync: device service not started. exit.");
			return;
		}

		if (_syncLauncher == null) {
			Log.w(CoreConfig.logTag, TAG
					+ "onPerformSync: _synclauncher invalid. exit.");
			return;
		}

		// Sync parameters
		boolean bEmptySync = false;
		if (extras != null)
			bEmptySync = extras.getBoolean(PARAM_EMPTY_SYNC);
		if(CoreConfig.DEBUG)
		Log.d(CoreConfig.logTag, TAG + "onPerformSync, bEmptySync = "
				+ bEmptySync);
		// PARAM_EMPTY_SYNC starts no sync: the thread only waits for a sync already running
		// elsewhere to finish or be cancelled.
		if (bEmptySync == true) {
			try {
				synchronized (_syncLock) {
					_bSyncReleased = false;
				}
				registerSyncObserver();

				synchronized (_syncLock) {
					// Wait with no timeout: it returns only once a callback, onSyncCanceled or
					// onClose has released it, or on interruption.
					while (!_bSyncReleased) {
						_syncLock.wait();
					}
				}
			} catch (InterruptedException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "onPerformSync: InterruptedException during sync", e);
			} finally {
				unregisterSyncObserver();
			}
			if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG
					+ "onPerformSync wait for end of sync");
		} else {

			// Specific AlertCode according to authority
			SyncDatabase lDatabases[] = createDatabases(authority);
			if (lDatabases == null) {
				Log.e(CoreConfig.logTag, TAG
						+ "onPerformSync: this authority is not supported "
						+ authority);
				return;
			}
			// Start sync
			try {
				if(LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "onPerformSync: starting sync.");

				// Default type
				SyncType syncType = SyncType.SYNC_TYPE_MODE_MANUAL;

				Map<SyncConfigKey, Object> syncParam = _syncLauncher
						.getSyncParameters();
				// "stop-if-no-change" parameter

				boolean bStopIfNoChange = false;
				if (extras != null) {
					// A manual request sets stop-if-no-change to the opposite of the manual flag.
					// Otherwise the mode switches to client alert, and the upload flag is used, or
					// true when it is absent.
					if (extras
							.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL)) {
						bStopIfNoChange = !extras
								.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
					} else {
						syncType = SyncType.SYNC_TYPE_MODE_CLIENT_ALERT;
						if (!extras
								.containsKey(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
							bStopIfNoChange = true;
						} else {
							bStopIfNoChange = extras
									.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);
						}
					}
					if(LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, TAG
							+ "onPerformSync: starting sync bStopIfNotChange "
							+ bStopIfNoChange);
				}
				syncParam.put(SyncConfigKey.STOP_IF_NO_CHANGE, bStopIfNoChange);
				_syncLauncher.setSyncParameters(syncParam);

				// we must register at least one database.
				for (SyncDatabase lDB : lDatabases) {
					// At least one database must be registered or startSync cannot run.
					// createDatabases only returns one-element arrays here.
					_syncLauncher.registerDatabase(lDB, null);
				}

				synchronized (_syncLock) {
					_bSyncReleased = false;
				}
				// Registered before startSync so an END_SYNC sent right away is not missed.
				registerSyncObserver();

				_syncLauncher.startSync(SyncProfile.SYNC, lDatabases, syncType);
				synchronized (_syncLock) {
					while (!_bSyncReleased) {
						_syncLock.wait();
					}
				}

			} catch (SyncException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "onPerformSync: SyncException during sync", e);
			} catch (InterruptedException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "onPerformSync: InterruptedException during sync", e);
			} finally {
				unregisterSyncObserver();
			}
		}
		// Return code check
		if (_retCode != null) {
			if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onPerformSync: retcode="
					+ _retCode);

			// These codes are treated as non-failures. Any other code sets databaseError. With a
			// null _retCode, syncResult is left unchanged.
			switch (_retCode) {
			case OK:
			case PARTIAL_OK:
			case NO_MODIFICATION:
			case CANCELLED:
			case LOW_BATTERY:
			case ENQUEUED:
			case DELAYED:
			case SYNC_ALREADY_STARTED:
				syncResult.databaseError = false;
				break;
			default:
				syncResult.databaseError = true;
			}
		} else {
			Log.w(CoreConfig.logTag, TAG
					+ "onPerformSync: no retCode available at end of sync.");
		}
		if(LOCAL_DEBUG)
		Log.d(CoreConfig.logTag, TAG + "/onPerformSync");
	}

	@Override
	public void onSyncCanceled() {
		if(CoreConfig.DEBUG)
		Log.d(CoreConfig.logTag, TAG + "onSyncCanceled");
		try {
			if (_syncLauncher != null) {
				// Called on the framework's cancel thread. stopSync runs first, then the waiter is
				// released.
				_syncLauncher.stopSync(false);
			}

			synchronized (_syncLock) {
				_bSyncReleased = true;
				_syncLock.notify();
			}
			if (_bSyncObserverRegistered) {
				_syncLauncher.unregisterSyncObserver(this);
				_bSyncObserverRegistered = false;
			}
		} catch (SyncException e) {
			Log.e(CoreConfig.logTag, TAG
					+ "onSyncCanceled: SyncException during unregisterSyncObserve", e);
		}
	}

	@Override
	public void onSyncState(SyncState state, Map<SyncStateKey, Object> info) {
		switch (state) {
		case END_SYNC:
		case SUSPENDED:
			if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onSyncState: received "
					+ state);

			// Cast with no null check on info, unlike START_SYNC, so END_SYNC and SUSPENDED must
			// always carry a map.
			_retCode = (SyncRetCode) info.get(SyncStateKey.ERROR_CODE);

			// update the returner code in case of SYPEND
			// this return code is used to determine if there is a real failure
			// during sync
			// or if the interruption comes from unregister event

			synchronized (_syncLock) {
				_bSyncReleased = true;
				_syncLock.notify();
			}
			break;
		case START_SYNC:
			if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onSyncState: received "
					+ state);
			if (info != null) {
				_retCode = (SyncRetCode) info.get(SyncStateKey.ERROR_CODE);

				// A START_SYNC that carries a non-OK code means the sync will not run, so the
				// waiting thread is released at once.
				if (_retCode != null && _retCode != SyncRetCode.OK) {
					// An error occurred, sync iscanceled. So take care
					// to notify the onPerformSync method which is waiting for
					// the  end of sync

					synchronized (_syncLock) {
						_bSyncReleased = true;
						_syncLock.notify();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Wait for the device service start.
	 */
	private void waitForServiceStarted() {
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "waitForServiceStarted");
		int repeat = 1;

		// Wait for API started. Timeout during 60sec
		while (!_bServiceStarted) {
			if (repeat == 60) {
				Log.e(CoreConfig.logTag, TAG
						+ "waitForServiceStarted: device service still not started. Give up.");
				break;
			}

			try {
				Thread.sleep(1000);
				repeat++;
			} catch (InterruptedException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "waitForServiceStarted: device service still not started. Give up.");
				break;
			}
		}
		if(LOCAL_DEBUG)
		Log.d(CoreConfig.logTag, TAG + "waitServiceStarted: "
				+ (_bServiceStarted ? "started" : "not started"));
	}

	/**
	 * API start callback.
	 */
	@Override
	public void onServiceStarted() {
		// Set from the callback thread and polled by waitForServiceStarted; the field is not
		// volatile.
		_bServiceStarted = true;

		if (_api != null) {
			if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG
					+ "onServiceStarted - stopping observer for api ");
			try {
				_api.unregisterServiceObserver(this);
				// get the synclauncher msg
				_syncLauncher = (SyncLauncher) ApiLauncherFactory
						.getInstance(ApiInstanceKey.SYNC);

			} catch (ApiException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "onServiceStarted - failed ", e);
			}
		}
	}

	/**
	 * API stop callback.
	 */
	@Override
	public void onServiceStopped() {
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onServiceStopped");
		_bServiceStarted = false;

		if (_syncLauncher != null) {
			try {
				_syncLauncher.unregisterServiceObserver(this);
				_bSyncObserverRegistered = false;
			} catch (SyncException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "onServiceStarted: SyncException", e);
			}
		}
		// Release sync
		synchronized (_syncLock) {
			// Releases any onPerformSync still waiting, since no END_SYNC will arrive once the
			// service stops.
			_bSyncReleased = true;
			_syncLock.notify();
		}
	}

	/**
	 * Register an observer for the sync.
	 */
	private void registerSyncObserver() {
		try {
			_syncLauncher.registerSyncObserver(this);
		} catch (SyncException e) {
			Log.e(CoreConfig.logTag, TAG
				+ "registerSyncObserver: SyncException", e);
		}
		// The flag is set even when registration throws, so a later unregister call is still
		// attempted.
		_bSyncObserverRegistered = true;
	}

	/**
	 * Release sync observer.
	 */
	private void unregisterSyncObserver() {
		if (_bSyncObserverRegistered == true) {
			try {
				_syncLauncher.unregisterSyncObserver(this);
				_bSyncObserverRegistered = false;
			} catch (SyncException e) {
				Log.e(CoreConfig.logTag, TAG
						+ "unregisterSyncObserver: SyncException during unregisterSyncObserver", e);
			}
		}
	}

	/**
	 * Init sync.
	 */
	private void initApp() {
		if(LOCAL_DEBUG)
		Log.d(CoreConfig.logTag, TAG + "initApp");
		try {
			// Called on every onPerformSync. The ids are -1 unless the service that creates the
			// adapter (SyncAdapterService) or a subclass sets them first.
			ApiLauncherFactory.createInstance(_context, _iresServicefactory,
					_iresAccount);
			ApiLauncherFactory.enableLogs(_context, CoreConfig.DEBUG);

			_api = ApiLauncherFactory.getSDKInstance();

			if (_api != null) {
				// Register API's observer
				_api.registerServiceObserver(this);
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "initApp - Exception: ", e);
		}
	}

}
