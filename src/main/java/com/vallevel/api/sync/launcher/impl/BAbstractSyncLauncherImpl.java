/*
 * Client side of the sync API. It keeps local copies of sync parameters, per-database
 * configurations and profiles, scheduling, contact accounts, HTTP headers and cookies, and
 * forwards commands to the engine through SyncCoreServices. initialize must run first because it
 * sets the context and creates the maps most methods use. onServiceStarted asks the engine for its
 * configuration; MyResultReceiver merges the reply, marks the launcher initialized and registers
 * UpdateSyncParametersReceiver for later changes. Engine progress arrives in onEventReceived,
 * which keeps the syncing flag and turns each event into a SyncState notification for the
 * registered SyncObservers.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.DefaultApiLauncher;
import com.vallevel.api.impl.IApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.impl.ServiceObserverList;
import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncMode;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.SyncCommand;
import com.vallevel.service.sync.SyncCoreServices;
import com.vallevel.service.sync.TSyncEvent;
import com.vallevel.service.sync.TSyncParam;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.Utils;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BAbstractSyncLauncherImpl
		implements IReceiverEvent, SyncLauncher, IApiInstance, ServiceObserver {

	/**
	 * The trailing "&& false" makes this always false, so every log guarded by logEnabled is
	 * skipped. Logs guarded by CoreConfig.DEBUG still run.
	 */
	protected static final boolean logEnabled = CoreConfig.DEBUG && false;
	/**
	 * The application context set by initialize. It is used for every SyncCoreServices call and
	 * for registering and unregistering updateReceiver.
	 */
	Context context;
	/**
	 * map with a database as a key and a another map as a value.
	 * this second map have a database configuration config key as key and
	 * a object as value.
	 */
	HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> databaseConfigs = null;
	/**
	 * Filled by MyResultReceiver from a code-1 reply. While null, registerDatabase skips its
	 * declared-id check and accepts any database.
	 */
	ArrayList<Integer> declaredDbIds;
	/**
	 * Registered by MyResultReceiver once initialized and unregistered by onServiceStopped;
	 * receiverRegistered records which of the two happened last.
	 */
	BAbstractSyncLauncherImpl$UpdateSyncParametersReceiver updateReceiver;
	boolean receiverRegistered;
	/**
	 * key is the database and the value is a map with a profile as a key
	 * and a sync mode as a value.
	 */
	private HashMap<SyncDatabase, Map<SyncProfile, SyncMode>> databaseProfiles = null;
	/**
	 * map containing sync parameters config keys and values
	 */
	HashMap<SyncConfigKey, Object> syncParameters = null;
	/**
	 * True once setSyncParameters stored a non-empty map, which tells MyResultReceiver to leave
	 * syncParameters alone on code-1 replies. A code-2 reply clears it.
	 */
	boolean syncParametersSet = false;
	/**
	 * Same role for contactSyncAccounts: set by setContactSyncAccounts and cleared by a code-3
	 * reply.
	 */
	boolean contactAccountsSet = false;
	/**
	 * Null until setScheduling or a code-1 reply. registerDatabase needs it non-null and non-empty
	 * before it can pass ENABLE_SCHEDULING on to the engine.
	 */
	HashMap<SyncSchedulingKey, Object> scheduling = null;
	/**
	 * Its started field gates most engine commands; those methods throw SyncException(8) while it
	 * is false.
	 */
	ServiceObserverList serviceObservers = new ServiceObserverList();
	// false until init is complete
	boolean initialized = false;
	// sync observer list
	private SyncLauncherObserverList syncObservers;
	/**
	 * Both maps stay null until the first non-empty set call. After every change the whole map,
	 * possibly null, is sent to the engine.
	 */
	private HashMap<String, String> httpCookies = null;
	private HashMap<String, String> httpHeaders = null;
	/**
	 * Set only by a successful setAuthentication; syncDatabases merely logs a warning while it is
	 * false.
	 */
	private boolean authenticationSet = false;
	// return true when a sync is running
	private boolean syncing = false;
	// type of the app
	private int appType = -1;
	/**
	 * May be null until a code-1 reply, an update broadcast or setContactSyncAccounts supplies a
	 * list.
	 */
	List<SyncAccount> contactSyncAccounts = null;
	/**
	 * A no-argument Handler binds to the Looper of the thread constructing the launcher, and
	 * MyResultReceiver callbacks run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Loaded once in initialize and passed to SyncHistoryTools by getHistory.
	 */
	private ContactAccountParserConfig contactParserConfig = null;
	/**
	 * Holds the account file path, so it survives restarts and is read again by the next
	 * initialize.
	 */
	private SharedPreferencesManager preferences = null;

	/**
	 * Must be called before any other method, because context, the maps and syncObservers are all
	 * created here. Calling it again replaces them and drops registered databases, profiles and
	 * sync observers.
	 */
	@Override
	public final void initialize(final Context a_Context, final int a_AppType) throws ApiException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - init");
		}
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "initSyncLauncher");
		}
		// The application context is stored, so the launcher does not hold on to the caller's
		// component.
		context = a_Context.getApplicationContext();
		databaseConfigs = new HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>();
		databaseProfiles = new HashMap<SyncDatabase, Map<SyncProfile, SyncMode>>();
		syncObservers = new SyncLauncherObserverList();
		appType = a_AppType;
		// Load the path of the file containing data about the different accounts
		preferences = new SharedPreferencesManager(context, "synclauncherprefsfile");
		contactParserConfig = new ContactAccountParserConfig();
		// When setAccountFilePath was never called, the stored path falls back to an empty string.
		// A new path only reaches contactParserConfig on the next initialize.
		contactParserConfig.loadAndParse(context, appType, preferences.getString("prefaccountfilepath", ""));
	}

	@Override
	public final ApiInstanceKey getKey() {
		return ApiInstanceKey.SYNC;
	}

	/**
	 * Notifies service observers first and then marks the service stopped, so later commands that
	 * check started throw SyncException(8). Sync observers are cleared and must be registered
	 * again. initialized stays true.
	 */
	@Override
	public void onServiceStopped() {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - onServiceStopped");
		}
		// notify observer
		serviceObservers.notifyServiceStoppedObservers();
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - close");
		}
		serviceObservers.started = false;
		// Unregistering only when registered avoids an IllegalArgumentException from unregistering
		// twice. Clearing the flag lets the next initialized reply register again.
		if (updateReceiver != null && receiverRegistered) {
			context.unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
		// unregister the sync observers
		if (syncObservers != null) {
			syncObservers.clear();
		}
	}

	/**
	 * All checks run before any state changes, so an invalid map throws and leaves the previous
	 * parameters in place. A non-null SERVER_URL must be a non-empty valid URL, while an empty
	 * SERVER_WIFI_URL is accepted.
	 */
	@Override
	public void setSyncParameters(final Map<SyncConfigKey, Object> a_ConfigKeyValueMap) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setSyncParameters");
		}
		if (a_ConfigKeyValueMap != null && !a_ConfigKeyValueMap.isEmpty()) {
			// check parameters
			// SYNC_SERVER_URL
			if (a_ConfigKeyValueMap.get(SyncConfigKey.SERVER_URL) != null) {
				final String url = (String) a_ConfigKeyValueMap.get(SyncConfigKey.SERVER_URL);
				if (TextUtils.isEmpty(url)) {
					throw new SyncException(10);
				} else if (!Utils.isValidUrl(url)) {
					throw new SyncException(10);
				}
			}
			// SYNC_SERVER_WIFI_URL
			if (a_ConfigKeyValueMap.get(SyncConfigKey.SERVER_WIFI_URL) != null) {
				final String wifiUrl = (String) a_ConfigKeyValueMap.get(SyncConfigKey.SERVER_WIFI_URL);
				if (TextUtils.isEmpty(wifiUrl)) {
					// Nothing to do wifi url is not mandatory
				} else if (!Utils.isValidUrl(wifiUrl)) {
					throw new SyncException(10);
				}
			}
			// SYNC_HISTORY_SIZE
			if (a_ConfigKeyValueMap.get(SyncConfigKey.SYNC_HISTORY_SIZE) != null) {
				// A non-Integer value fails the cast, and a size of 0 or less throws inside the
				// try. Both end in the catch, which rethrows SyncException(3), so callers see the
				// same code either way.
				try {
					final int size = (Integer) a_ConfigKeyValueMap.get(SyncConfigKey.SYNC_HISTORY_SIZE);
					if (size <= 0) {
						throw new SyncException(3);
					}
				} catch (final Exception e) {
					Log.e(CoreConfig.logTag, "SYNC SDK - setSyncParameters - ", e);
					throw new SyncException(3);
				}
			}
			// Update parameter
			syncParameters = new HashMap<SyncConfigKey, Object>(a_ConfigKeyValueMap);
			syncParametersSet = true;
			if (a_ConfigKeyValueMap.get(SyncConfigKey.ENABLE_LOGS_HTTP_PACKETS) != null) {
				DefaultApiLauncher.enableHttpPacketsLogs(context, (Boolean) a_ConfigKeyValueMap.get(SyncConfigKey.ENABLE_LOGS_HTTP_PACKETS));
			}
		} else if (syncParameters != null) {
			syncParameters.clear();
		}
		// send params to core
		final BAbstractSyncLauncherImpl$MyResultReceiver mReceiver = new BAbstractSyncLauncherImpl$MyResultReceiver(this, handler);
		SyncCoreServices.setSyncParameters(context, syncParameters, mReceiver);
	}

	/**
	 * Throws SyncException(3) before the first setSyncParameters or code-1 reply. The live map is
	 * returned, so changes by the caller change the launcher's parameters directly.
	 */
	@Override
	public Map<SyncConfigKey, Object> getSyncParameters() throws SyncException {
		if (syncParameters == null) {
			throw new SyncException(3);
		}
		if (CoreConfig.DEBUG) {
			String result = "";
			for (final Map.Entry<SyncConfigKey, Object> e : syncParameters.entrySet()) {
				result += " key:" + e.getKey().toString();
				result += " value:" + e.getValue();
			}
			Log.d(CoreConfig.logTag, "SYNC SDK - getSyncParameters" + result);
		}
		return syncParameters;
	};

	@Override
	public void setAccountFilePath(final String a_String) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setAccountFilePath accountFilePath " + a_String);
		}
		preferences.putString("prefaccountfilepath", a_String);
		preferences.commit();
		SyncCoreServices.setAccountFilePath(context, a_String);
	}

	/**
	 * Checks run in this order: null database (5), undeclared id (7), then per key a
	 * service-started check (8). Any existing entry is removed first, so an exception from a later
	 * check leaves the database unregistered while engine calls for earlier keys have already been
	 * made.
	 */
	@Override
	public void registerDatabase(final SyncDatabase a_Database, final Map<SyncDatabaseConfigKey, Object> a_Configuration) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - registerDatabase a_Database " + a_Database);
		}
		// check parameter
		if (a_Database == null) {
			Log.e(CoreConfig.logTag, "SYNC SDK - registerDatabase invalid parameter");
			throw new SyncException(5);
		}
		// only databases declared by the service can be registered
		if (declaredDbIds != null && !declaredDbIds.contains(SyncTools.getDbId(a_Database))) {
			throw new SyncException(7);
		}
		// check if this database is already registered
		if (databaseConfigs.containsKey(a_Database)) {
			databaseConfigs.remove(a_Database);
		}
		// Check database configuration
		if (a_Configuration != null) {
			// Check if the user wants to have scheduling enabled with this
			// database
			if (a_Configuration.containsKey(SyncDatabaseConfigKey.ENABLE_SCHEDULING)) {
				final boolean isEnable = (Boolean) a_Configuration.get(SyncDatabaseConfigKey.ENABLE_SCHEDULING);
				// Check if the user wants to enable the sync schedule
				if (logEnabled) {
					Log.d(CoreConfig.logTag, "SYNC SDK - enableScheduleSync a_Database " + a_Database);
				}
				// if service is not started
				if (!serviceObservers.started) {
					throw new SyncException(8);
				}
				// check if the user sets a scheduling
				if (scheduling == null) {
					Log.e(CoreConfig.logTag, "SYNC SDK - enableScheduleSync: no configuration.");
					throw new SyncException(11);
				}
				if (scheduling.isEmpty()) {
					Log.e(CoreConfig.logTag, "SYNC SDK - enableScheduleSync: configuration is empty.");
					throw new SyncException(11);
				}
				// Convert SyncDatabase in integer DB id
				if ((scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY)) && ((Boolean) scheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY))) {
					if (logEnabled) {
						Log.d(CoreConfig.logTag, "SYNC SDK - enableScheduleSync: DAILY");
					}
					SyncCoreServices.setSyncSchedule(context, isEnable, SyncTools.getDbId(a_Database),
							2, -1);
				} else if ((scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY)) && ((Boolean) scheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY))) {
					if (logEnabled) {
						Log.d(CoreConfig.logTag, "SYNC SDK - enableScheduleSync: WEEKLY");
					}
					SyncCoreServices.setSyncSchedule(context, isEnable, SyncTools.getDbId(a_Database),
							3, (Integer) scheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK));
				} else if ((scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY)) && ((Boolean) scheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY))) {
					if (logEnabled) {
						Log.d(CoreConfig.logTag, "SYNC SDK - enableScheduleSync: MONTHLY");
					}
					SyncCoreServices.setSyncSchedule(context, isEnable, SyncTools.getDbId(a_Database),
							4, (Integer) scheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH));
				} else if (scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER)) {
					// For the reminder the last argument carries the flag as 1 or 0 rather than a
					// day.
					final int mode = ((Boolean) scheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER)) ? 1 : 0;
					if (logEnabled) {
						Log.d(CoreConfig.logTag, "SYNC SDK - enableScheduleSync: REMINDER, type=" + mode);
					}
					SyncCoreServices.setSyncSchedule(context, isEnable, SyncTools.getDbId(a_Database),
							1, mode);
				}
			}
			// Check if the user wants to have auto-sync enable with this
			// database
			if (a_Configuration.containsKey(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC)) {
				final boolean isEnable = (Boolean) a_Configuration.get(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);
				if (logEnabled) {
					Log.d(CoreConfig.logTag, "SYNC SDK - enableAutoSync a_Database" + a_Database);
				}
				if (!serviceObservers.started) {
					throw new SyncException(8);
				}
				// Convert SyncDatabase in integer DB id
				SyncCoreServices.setAutoSyncEnabled(context, isEnable, SyncTools.getDbId(a_Database));
			}
			// if user want to set the calendar ID
			if (a_Configuration.containsKey(SyncDatabaseConfigKey.CALENDAR_ID)) {
				// CALENDAR_ID must be a Long and CALENDAR_ACCOUNT an Integer, otherwise the casts
				// throw ClassCastException, not SyncException.
				final long calendarId = (Long) a_Configuration.get(SyncDatabaseConfigKey.CALENDAR_ID);
				if (logEnabled) {
					Log.d(CoreConfig.logTag, "SYNC SDK - setCalendarId a_CalendarId" + calendarId);
				}
				if (!serviceObservers.started) {
					throw new SyncException(8);
				}
				SyncCoreServices.setCalendarId(context, calendarId);
			}
			// if user want to set the calendar account
			if (a_Configuration.containsKey(SyncDatabaseConfigKey.CALENDAR_ACCOUNT)) {
				final int account = (Integer) a_Configuration.get(SyncDatabaseConfigKey.CALENDAR_ACCOUNT);
				if (logEnabled) {
					Log.d(CoreConfig.logTag, "SYNC SDK - setCalendarAccount = " + account);
				}
				if (!serviceObservers.started) {
					throw new SyncException(8);
				}
				SyncCoreServices.setCalendarAccount(context, account);
			}
		}
		// Save the database configuration
		databaseConfigs.put(a_Database, a_Configuration);
		SyncCoreServices.setSyncDatabaseConfigurationParameters(context, databaseConfigs);
	}

	@Override
	public void unregisterDatabase(final SyncDatabase a_Database) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - unregisterDatabase a_Database" + a_Database);
		}
		// check parameter
		if (a_Database == null) {
			Log.e(CoreConfig.logTag, "SYNC SDK - unregisterDatabase invalid parameter");
			throw new SyncException(5);
		}
		// remove the database configuration
		databaseConfigs.remove(a_Database);
		// remove the database profile
		databaseProfiles.remove(a_Database);
		// send parameters to core
		SyncCoreServices.setSyncDatabaseConfigurationParameters(context, databaseConfigs);
	};

	/**
	 * Unknown databases, or ones registered with a null configuration, yield a new empty map.
	 * Otherwise the stored map itself is returned.
	 */
	@Override
	public Map<SyncDatabaseConfigKey, Object> getDataBaseConfiguration(
			final SyncDatabase a_Database) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - getDataBaseConfiguration a_Database " + a_Database);
		}
		// check parameter
		if (a_Database == null) {
			Log.e(CoreConfig.logTag, "SYNC SDK - getDataBaseConfiguration invalid parameter: user did not specify any database");
			throw new SyncException(5);
		}
		Map<SyncDatabaseConfigKey, Object> result = databaseConfigs.get(a_Database);
		if (result == null) {
			result = new HashMap<SyncDatabaseConfigKey, Object>();
		}
		return result;
	}

	/**
	 * The database need not be registered and no argument is checked. The stored mode is read only
	 * by syncDatabases when it picks the mode for the requested profile.
	 */
	@Override
	public void setSyncProfile(final SyncProfile a_SyncProfile, final SyncDatabase a_Database, final SyncMode a_SyncMode) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setSyncProfile " + " a_Database:" + a_Database +
					" a_SyncProfile:" + a_SyncProfile + " a_SyncMode:" + a_SyncMode);
		}
		Map<SyncProfile, SyncMode> profilesForDatabase = databaseProfiles.get(a_Database);
		if (profilesForDatabase == null) {
			profilesForDatabase = new HashMap<SyncProfile, SyncMode>();
		}
		if (profilesForDatabase != null) {
			profilesForDatabase.put(a_SyncProfile, a_SyncMode);
			databaseProfiles.put(a_Database, profilesForDatabase);
		}
	};

	/**
	 * The password is masked in logs. An empty login throws 3 before the service check throws 8,
	 * and authenticationSet is set only after login was sent.
	 */
	@Override
	public void setAuthentication(final String a_LoginName, final String a_Password) throws SyncException {
		if (TextUtils.isEmpty(a_Password)) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "SYNC SDK - setAuthentication a_UserName " + a_LoginName);
			}
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "SYNC SDK - setAuthentication a_UserName " + a_LoginName + " a_Password XXXXX");
			}
		}
		if (TextUtils.isEmpty(a_LoginName)) {
			throw new SyncException(3);
		} else if (!serviceObservers.started) {
			throw new SyncException(8);
		}
		SyncCoreServices.login(context, a_LoginName, a_Password);
		authenticationSet = true;
	}

	@Override
	public void resetSyncData() throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resetSyncData");
		}
		// Local headers and cookies are cleared only when both maps exist. This happens before the
		// started check, so they are cleared even when the method then throws 8, and the cleared
		// maps are not sent to the engine.
		if (httpCookies != null && httpHeaders != null) {
			httpCookies.clear();
			httpHeaders.clear();
		}
		if (!serviceObservers.started) {
			throw new SyncException(8);
		}
		// Sync information is reset before logout.
		SyncCoreServices.resetSyncInfos(context);
		SyncCoreServices.logout(context);
	};

	@Override
	public void resetSyncAuthentication() throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resetSyncAuthentication");
		}
		if (!serviceObservers.started) {
			throw new SyncException(8);
		}
		SyncCoreServices.logout(context);
	};

	/**
	 * A null array throws 3 and an empty one 7. The databases need not be registered; each one is
	 * simply converted to its integer id.
	 */
	@Override
	public void forceSlowSync(final SyncDatabase[] a_Databases) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - forceSlowSync, dbs=" + Arrays.toString(a_Databases));
		}
		// check parameter
		if (a_Databases == null) {
			throw new SyncException(3);
		} else if (a_Databases.length == 0) {
			throw new SyncException(7);
		}
		if (a_Databases != null && a_Databases.length > 0) {
			final int[] syncDbs = new int[a_Databases.length];
			// Convert SyncDatabase to integer DB ids
			for (int i = 0; i < a_Databases.length; i++) {
				syncDbs[i] = SyncTools.getDbId(a_Databases[i]);
			}
			if (logEnabled) {
				Log.d(CoreConfig.logTag, "SYNC SDK - forceSlowSync - SyncDatabase = " + Arrays.toString(a_Databases) + "- Databases = " + Arrays.toString(syncDbs));
			}
			SyncCoreServices.forceSlowSync(context, syncDbs);
		}
	}

	@Override
	public void forceSlowSync() throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - forceSlowSync (all)");
		}
		// A null id array goes to the engine instead of an explicit list.
		SyncCoreServices.forceSlowSync(context, null);
	}

	@Override
	public void setHttpHeaders(final Map<String, String> a_Data) {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setHttpHeaders");
		}
		// Null or empty input clears the headers. The first non-empty input is copied, and later
		// inputs are merged by key and never remove headers: {A:1} then {B:2} gives {A:1, B:2}.
		if (a_Data == null || a_Data.isEmpty()) {
			if (httpHeaders != null) {
				httpHeaders.clear();
			}
		} else {
			if (httpHeaders == null || httpHeaders.isEmpty()) {
				httpHeaders = new HashMap<String, String>(a_Data);
			} else {
				final String[] tab = new String[a_Data.size()];
				a_Data.keySet().toArray(tab);
				for (int i = 0; i < a_Data.size(); ++i) {
					httpHeaders.put(tab[i], a_Data.get(tab[i]));
				}
			}
		}
		// Sends null when headers were never set, and the full map otherwise.
		SyncCoreServices.setHttpHeaders(context, httpHeaders);
	}

	@Override
	public void resetHttpHeaders() {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resetHttpHeaders");
		}
		if (httpHeaders != null) {
			httpHeaders.clear();
		}
		SyncCoreServices.setHttpHeaders(context, httpHeaders);
	};

	@Override
	public void setHttpCookies(final Map<String, String> a_Data) {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setHttpCookies");
		}
		if (a_Data == null || a_Data.isEmpty()) {
			if (httpCookies != null) {
				httpCookies.clear();
			}
		} else {
			if (httpCookies == null || httpCookies.isEmpty()) {
				// Unlike setHttpHeaders, the caller's map itself is stored, so it must be a
				// HashMap or the cast throws. Later merges and clears then modify the caller's
				// map.
				httpCookies = (HashMap<String, String>) a_Data;
			} else {
				final String[] tab = new String[a_Data.size()];
				a_Data.keySet().toArray(tab);
				for (int i = 0; i < a_Data.size(); ++i) {
					httpCookies.put(tab[i], a_Data.get(tab[i]));
				}
			}
		}
		SyncCoreServices.setHttpCookies(context, httpCookies);
	}

	@Override
	public void resetHttpCookies() {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resetHttpCookies");
		}
		if (httpCookies != null) {
			httpCookies.clear();
		}
		SyncCoreServices.setHttpCookies(context, httpCookies);
	};

	@Override
	public String getSDKVersion() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - getSDKVersion");
		}
		return SDKVersionTools.getSDKVersionNumber();
	}

	/**
	 * Defaults the sync type to manual.
	 */
	@Override
	@Deprecated
	public void startSync(final SyncProfile a_SyncProfile, final SyncDatabase[] a_Databases) throws SyncException {
		startSync(a_SyncProfile, a_Databases, SyncType.SYNC_TYPE_MODE_MANUAL);
	};

	@Override
	public void startSync(final SyncProfile a_SyncProfile, final SyncDatabase[] a_Databases, final SyncType a_SyncType) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - startSync " + "SyncProfile:" + a_SyncProfile);
		}
		// depending of the sync profile
		switch (a_SyncProfile) {
			case BACKUP:
				if (a_Databases != null) {
					syncDatabases(a_Databases, SyncProfile.BACKUP, a_SyncType);
				} else {
					syncAllDatabases(SyncProfile.BACKUP, a_SyncType);
				}
				break;
			case RESTORE:
				if (a_Databases != null) {
					syncDatabases(a_Databases, SyncProfile.RESTORE, a_SyncType);
				} else {
					syncAllDatabases(SyncProfile.RESTORE, a_SyncType);
				}
				break;
			case SYNC:
				if (a_Databases != null) {
					syncDatabases(a_Databases, SyncProfile.SYNC, a_SyncType);
				} else {
					syncAllDatabases(SyncProfile.SYNC, a_SyncType);
				}
				break;
		}
	}

	/**
	 * Throws 9 when no database is registered. Otherwise it passes all registered databases in the
	 * map's iteration order.
	 */
	private void syncAllDatabases(final SyncProfile a_SyncProfile, final SyncType a_SyncType) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - syncAllDatabases ");
		}
		// check the configuration for each database
		if (databaseConfigs == null || databaseConfigs.isEmpty()) {
			Log.e(CoreConfig.logTag, "SYNC SDK -  syncAllDatabases - The sync cannot start. No database can be synchronized.");
			throw new SyncException(9);
		}
		final Set<SyncDatabase> listDatabases = databaseConfigs.keySet();
		final Iterator<SyncDatabase> iterator = listDatabases.iterator();
		final SyncDatabase[] databases = new SyncDatabase[listDatabases.size()];
		int i = 0;
		while (iterator.hasNext()) {
			databases[i] = iterator.next();
			i++;
		}
		syncDatabases(databases, a_SyncProfile, a_SyncType);
	}

	/**
	 * Reads roaming, stop-if-no-change and enqueue from syncParameters, each false when absent.
	 * Values must be Boolean or the cast throws.
	 */
	private void syncDatabases(final SyncDatabase[] a_Databases, final SyncProfile a_SyncProfile, final SyncType a_SyncType) throws SyncException {
		boolean isSyncWhileRoaming = false;
		boolean isStopIfNothingToSync = false;
		boolean isEnqueue = false;
		int[] syncDbs = null;
		List<SyncDatabase> listSyncDatabase = null;
		// warn if the user has not set the authentication
		if (!authenticationSet) {
			Log.w(CoreConfig.logTag, "SYNC SDK - synchronize The user login/password has not been set");
		}
		if (syncParameters != null && !syncParameters.isEmpty()) {
			if (syncParameters.get(SyncConfigKey.SYNC_WHILE_ROAMING) != null) {
				isSyncWhileRoaming = (Boolean) syncParameters.get(SyncConfigKey.SYNC_WHILE_ROAMING);
			}
			if (syncParameters.get(SyncConfigKey.STOP_IF_NO_CHANGE) != null) {
				isStopIfNothingToSync = (Boolean) syncParameters.get(SyncConfigKey.STOP_IF_NO_CHANGE);
			}
			if (syncParameters.get(SyncConfigKey.ENQUEUE_SYNC) != null) {
				isEnqueue = (Boolean) syncParameters.get(SyncConfigKey.ENQUEUE_SYNC);
			}
		}
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - synchronize - SyncProfile =" + a_SyncProfile + " Confirm Roaming=" + isSyncWhileRoaming + " Confirm Enqueue=" + isEnqueue);
		}
		int countSyncDb = 0;
		// Only registered databases are kept, in the order given. [A, B] with only A registered
		// yields one entry, and B is just logged.
		for (final SyncDatabase database : a_Databases) {
			if (databaseConfigs.containsKey(database)) {
				countSyncDb++;
				if (listSyncDatabase == null) {
					listSyncDatabase = new ArrayList<SyncDatabase>(databaseConfigs.size()); // allow to save sync databases from those passed by parameter
				}
				listSyncDatabase.add(database);
			} else {
				Log.e(CoreConfig.logTag, "SYNC SDK - The following database cannot be synchronized. It was not previously registered : " + database);
			}
		}
		if (countSyncDb > 0) {
			syncDbs = new int[countSyncDb];
		}
		// we do the following verifications
		// are one or more DBs saved. Else throw exception
		if (syncDbs == null) {
			Log.e(CoreConfig.logTag, "SYNC SDK - synchronize - The sync cannot start. No database can be synchronized.");
			throw new SyncException(9);
		}
		// check profiles and sync mode order
		final int[] syncMode = new int[syncDbs.length];
		for (int i = 0; i < syncDbs.length; ++i) {
			final int db = SyncTools.getDbId(listSyncDatabase.get(i));
			if (logEnabled) {
				Log.d(CoreConfig.logTag, "SYNC SDK - synchronize - database ID =" + db);
			}
			// get the sync profiles with the database
			final Map<SyncProfile, SyncMode> syncProfiles = databaseProfiles.get(listSyncDatabase.get(i));
			if (syncProfiles != null && !syncProfiles.isEmpty()) {
				if (a_SyncProfile == SyncProfile.BACKUP) {
					if (syncProfiles.get(SyncProfile.BACKUP) != null) {
						// SyncTools.getSyncMode turns the stored SyncMode into the integer that
						// goes into the array.
						syncMode[i] = SyncTools.getSyncMode(syncProfiles.get(SyncProfile.BACKUP));
					}
				} else if (a_SyncProfile == SyncProfile.RESTORE) {
					if (syncProfiles.get(SyncProfile.RESTORE) != null) {
						syncMode[i] = SyncTools.getSyncMode(syncProfiles.get(SyncProfile.RESTORE));
					}
				} else if (a_SyncProfile == SyncProfile.SYNC) {
					if (syncProfiles.get(SyncProfile.SYNC) != null) {
						syncMode[i] = SyncTools.getSyncMode(syncProfiles.get(SyncProfile.SYNC));
					}
				}
			} else if (logEnabled) {
				Log.d(CoreConfig.logTag, "SYNC SDK - synchronize - syncProfiles not defined");
			}
			// save database id
			syncDbs[i] = db;
		}
		// create command
		final SyncCommand cmd = SyncCoreServices.newStartSyncCommand();
		// complete parameters
		final TSyncParam param = new TSyncParam(context);
		param.setSyncCmd(1);
		param.setDbIds(syncDbs);
		// Modes are sent only when at least one is non-zero; an ordering with a 0 after a non-zero
		// throws 3 inside the check.
		if (isSyncModeValid(syncMode)) {
			param.setSyncModes(syncMode);
		}
		switch (a_SyncProfile) {
			case BACKUP:
				param.setSyncMainType("backup");
				break;
			case RESTORE:
				param.setSyncMainType("restore");
				break;
			case SYNC:
				param.setSyncMainType("sync");
				break;
		}
		param.setSyncType(SyncTools.getSyncType(a_SyncType));
		param.setRoaming(isSyncWhileRoaming);
		param.setStopIfNoChange(isStopIfNothingToSync);
		param.setEnqueue(isEnqueue);
		// Every sync is external except manual ones. Client-alert syncs also ask the engine to
		// restart when they end.
		param.setExternal(true);
		// a manual sync is not external
		if (a_SyncType == SyncType.SYNC_TYPE_MODE_MANUAL) {
			param.setExternal(false);
		}
		if (a_SyncType == SyncType.SYNC_TYPE_MODE_CLIENT_ALERT) {
			param.setRestartSyncAtEnd(true);
		}
		// The command carries the whole parameter object as a single intent extra.
		cmd.getIntent().putExtra("SYNC_PARAM", param);
		if (CoreConfig.DEBUG) {
			String databaseString = "synchronize Databases=";
			for (int i = 0; i < syncMode.length; ++i) {
				databaseString += ", " + listSyncDatabase.get(i) + " syncModes=" + syncMode[i];
			}
			Log.d(CoreConfig.logTag, "SYNC SDK - " + databaseString +
					" synchronize - Roaming= " + isSyncWhileRoaming + " Stop if not Change= " + isStopIfNothingToSync + " Enqueue= " + isEnqueue);
		}
		// start sync
		SyncCoreServices.startSync(context, cmd);
	}

	/**
	 * Reflects the last event handled by onEventReceived, so it is false until a start or progress
	 * event arrives.
	 */
	@Override
	public boolean isSyncing() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - isSyncing " + syncing);
		}
		return syncing;
	}

	@Override
	public void stopSync(final boolean a_ForceCloseConnection) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - stopSync a_ForceCloseConnection " + a_ForceCloseConnection);
		}
		// send the order to core
		SyncCoreServices.stopSync(context, a_ForceCloseConnection);
	};

	/**
	 * Returns true only when the last entry in the loaded history is suspended, and only then
	 * sends the resume request.
	 */
	@Override
	public boolean resumeLastSync() throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resumeLastSync");
		}
		boolean result = false;
		final SyncHistoryList syncHistoryList = getHistory();
		if (syncHistoryList != null) {
			result = syncHistoryList.isLastSyncSuspended();
		}
		if (result) {
			SyncCoreServices.resumeLastSync(context);
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "SYNC SDK - resumeLastSync no sync suspended");
			}
		}
		return result;
	};

	/**
	 * Builds a new SyncHistoryTools and reloads it on every call, so each result reflects the
	 * content provider at call time.
	 */
	@Override
	public SyncHistoryList getHistory() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - getHistory");
		}
		final SyncHistoryTools syncHistory = new SyncHistoryTools();
		syncHistory.load(context, contactParserConfig);
		return syncHistory.getList();
	}

	/**
	 * Deletes every row from the three history tables without notifying any observer.
	 */
	@Override
	public void resetHistory() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resetHistory ");
		}
		context.getContentResolver().delete(Sync.History.contentUri, null, null);
		context.getContentResolver().delete(Sync.DatabaseHistory.contentUri, null, null);
		context.getContentResolver().delete(Sync.SyncLastOperation.contentUri, null, null);
	}

	@Override
	public void enableLogs(final boolean a_isEnable) {
		DefaultApiLauncher.enableLogs(context, a_isEnable);
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - enableLogs ");
		}
	}

	/**
	 * Null throws 3. The observer is added to syncObservers, which notifyObserver uses for every
	 * mapped sync event.
	 */
	@Override
	public void registerSyncObserver(final SyncObserver a_Observer) throws SyncException {
		// check parameter
		if (a_Observer == null) {
			throw new SyncException(3);
		}
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - registerSyncObserver: " + a_Observer.getClass().getName());
		}
		// add the observer on the SyncObserver List
		syncObservers.addObserver(a_Observer);
	}

	@Override
	public void registerServiceObserver(final ServiceObserver a_Observer) throws SyncException {
		// check parameter
		if (a_Observer == null) {
			throw new SyncException(3);
		}
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - registerServiceObserver: " + a_Observer.getClass().getName());
		}
		// add the observer on the ServiceObserver List
		serviceObservers.registerServiceObserver(a_Observer);
	}

	/**
	 * Null is checked before emptiness, so null throws 3 and an empty list throws 4 even when the
	 * observer was never added.
	 */
	@Override
	public void unregisterSyncObserver(final SyncObserver a_Observer) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - unregisterSyncObserver");
		}
		// check parameter
		if (a_Observer == null) {
			throw new SyncException(3);
		}
		// check if the syncobserver is empty
		if (syncObservers.isEmpty()) {
			throw new SyncException(4);
		}
		// remove the observer of the SyncObserver List
		syncObservers.removeObserver(a_Observer);
	}

	@Override
	public void unregisterServiceObserver(final ServiceObserver a_Observer) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - unregisterServiceObserver");
		}
		// check parameter
		if (a_Observer == null) {
			throw new SyncException(3);
		}
		// remove the observer of the ServiceObserver List
		serviceObservers.unregisterServiceObserver(a_Observer);
	}

	/**
	 * Starts the initialization round trip: the code-1 reply goes to MyResultReceiver, which
	 * merges the engine configuration, sets initialized and registers the update receiver.
	 */
	@Override
	public void onServiceStarted() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - onServiceStarted");
		}
		// Ask to the sync engine all the current sync configuration parameters
		final BAbstractSyncLauncherImpl$MyResultReceiver mReceiver = new BAbstractSyncLauncherImpl$MyResultReceiver(this, handler);
		SyncCoreServices.getSyncParameters(context, mReceiver);
	}

	/**
	 * All sync events reach SyncObservers through this method, on the thread that delivered the
	 * event.
	 */
	private void notifyObserver(final SyncState syncState, final Map<SyncStateKey, Object> syncStateParameters) {
		// notify
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - notifyObserver ");
		}
		syncObservers.notifyObservers(syncState, syncStateParameters);
	}

	// describe the database for the logs
	private static String describeDatabase(final int a_DbId) {
		// Returns an empty string when SyncTools knows no database for the id, so log lines just
		// lose the suffix.
		final SyncDatabase syncDatabase = SyncTools.getDatabase(a_DbId);
		if (syncDatabase != null) {
			return " dbId: " + syncDatabase;
		}
		return "";
	}

	/**
	 * Receiver of the sync events from CORE
	 */
	@Override
	public final void onEventReceived(final Intent intent) {
		// Two kinds of intent arrive: a non-empty sync_verb string for engine-level notices, or
		// else a TSyncEvent parcel for per-sync progress.
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - SyncReceiver - onReceiveEvent intent " + intent.getAction());
		}
		final String verb = intent.getStringExtra("sync_verb");
		SyncState syncState = null;
		if (!TextUtils.isEmpty(verb)) {
			if (verb.equalsIgnoreCase("service.sync.SyncManager.synccannotstart")) {
				syncing = false;
				final Map<SyncStateKey, Object> params = new HashMap<SyncStateKey, Object>();
				// A missing retcode extra defaults to -1 before it is mapped to a SyncRetCode.
				int synResult = intent.getIntExtra("syncretcode", -1);
				final SyncRetCode syncRetCode = SyncTools.getSyncRetCode(synResult);
				params.put(SyncStateKey.ERROR_CODE, syncRetCode);
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, "SYNC SDK - Sync onReceiveEvent SYNC_CANNOT_START syncRetCode: " + syncRetCode);
				}
				notifyObserver(SyncState.START_SYNC, params);
			} else if (verb.equalsIgnoreCase("service.sync.SyncManager.syncstarted")) {
				syncing = true;
			} else if (verb.equalsIgnoreCase("service.sync.SyncManager.syncenqueued")) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event SYNC_ENQUEUED");
				}
				final Map<SyncStateKey, Object> params = new HashMap<SyncStateKey, Object>();
				params.put(SyncStateKey.ERROR_CODE, SyncRetCode.ENQUEUED);
				notifyObserver(SyncState.START_SYNC, params);
			} else if (verb.equalsIgnoreCase("service.sync.SyncManager.synccleanservice")) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event VERB_SYNC_CLEAN_SERVICE");
				}
				if (contactSyncAccounts != null) {
					contactSyncAccounts.clear();
				}
				if (syncParameters != null) {
					syncParameters.clear();
				}
				if (databaseConfigs != null) {
					databaseConfigs.clear();
				}
				if (databaseProfiles != null) {
					databaseProfiles.clear();
				}
				if (httpCookies != null) {
					httpCookies.clear();
				}
				if (httpHeaders != null) {
					httpHeaders.clear();
				}
			}
		} else {
			final TSyncEvent syncEvent = (TSyncEvent) intent.getParcelableExtra("sync_event");
			if (syncEvent != null) {
				if (logEnabled) {
					Log.d(CoreConfig.logTag, "SYNC SDK - onSyncEventReceived syncState:" + syncEvent._syncState);
				}
				final Map<SyncStateKey, Object> syncParams = new HashMap<SyncStateKey, Object>();
				// Each state sets syncing and fills the keys that state reports. States 7, 8 and
				// 17 clear syncing. State 26 and unlisted states leave syncing unchanged, and
				// unlisted ones send an empty map.
				switch (syncEvent._syncState) {
					case 0:
					case 1:
					case 2:
						syncing = true;
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 7:
					case 8:
					case 17:
						syncing = false;
						// An error code of -1 means no error keys are added. When an error is
						// present, ERROR_CODE_HTTP is added even if _param4 is -1.
						if (syncEvent._errorCode != -1) {
							final SyncRetCode syncRetCode = SyncTools.getSyncRetCode(syncEvent._errorCode);
							syncParams.put(SyncStateKey.ERROR_CODE, syncRetCode);
							syncParams.put(SyncStateKey.ERROR_CODE_HTTP, syncEvent._param4);
							if (syncEvent._param4 != -1) {
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event END_SYNC ERROR_CODE: " + syncRetCode + " ,ERROR_CODE_HTTP:" + syncEvent._param4 + describeDatabase(syncEvent._dbId));
								}
							} else {
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event END_SYNC ERROR_CODE: " + syncRetCode + describeDatabase(syncEvent._dbId));
								}
							}
						} else {
							if (CoreConfig.DEBUG) {
								Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event END_SYNC " + describeDatabase(syncEvent._dbId));
							}
						}
						syncParams.put(SyncStateKey.ITEM_DISPLAY_NAME, syncEvent._itemName);
						syncParams.put(SyncStateKey.ITEM_POSITION, syncEvent._param3);
						syncParams.put(SyncStateKey.ITEM_CURRENT_SIZE, syncEvent._param1);
						syncParams.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 16:
						syncing = true;
						if (syncEvent._errorCode != -1) {
							final SyncRetCode syncRetCode = SyncTools.getSyncRetCode(syncEvent._errorCode);
							syncParams.put(SyncStateKey.ERROR_CODE, syncRetCode);
							if (CoreConfig.DEBUG) {
								Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event START_SYNC _errorCode: " + syncRetCode);
							}
						} else {
							if (CoreConfig.DEBUG) {
								Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event START_SYNC ");
							}
						}
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 13:
						syncing = true;
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event RECEIVING_NUMBER_OF_CHANGES ITEMS_COUNT: " + syncEvent._param1 + describeDatabase(syncEvent._dbId));
						}
						syncParams.put(SyncStateKey.ITEMS_COUNT, syncEvent._param1);
						syncParams.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
						syncParams.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 12:
						syncing = true;
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event SENDING_NUMBER_OF_CHANGES ITEMS_COUNT: " + syncEvent._param1 + describeDatabase(syncEvent._dbId));
						}
						syncParams.put(SyncStateKey.ITEMS_COUNT, syncEvent._param1);
						syncParams.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
						syncParams.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 4:
						syncing = true;
						if (logEnabled) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event SENDING_ITEMS ITEM_DISPLAY_NAME: " + syncEvent._itemName + " ,ITEM_POSITION: " + syncEvent._param3 +
									" ,ITEM_CURRENT_SIZE: " + syncEvent._param1 +
									" ,ITEM_SIZE: " + syncEvent._param2
									+ describeDatabase(syncEvent._dbId)
									);
						}
						syncParams.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
						syncParams.put(SyncStateKey.ITEM_DISPLAY_NAME, syncEvent._itemName);
						syncParams.put(SyncStateKey.ITEM_POSITION, syncEvent._param3);
						syncParams.put(SyncStateKey.ITEM_CURRENT_SIZE, syncEvent._param1);
						syncParams.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
						syncParams.put(SyncStateKey.ITEMS_COUNT, syncEvent._param4);
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 5:
						syncing = true;
						if (logEnabled) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event SENDING_ITEMS RECEIVING_ITEMS: " + syncEvent._itemName + " ,ITEM_POSITION: " + syncEvent._param3 +
									" ,ITEM_CURRENT_SIZE: " + syncEvent._param1 +
									" ,ITEM_SIZE: " + syncEvent._param2 + describeDatabase(syncEvent._dbId)
									);
						}
						syncParams.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
						syncParams.put(SyncStateKey.ITEM_DISPLAY_NAME, syncEvent._itemName);
						syncParams.put(SyncStateKey.ITEM_POSITION, syncEvent._param3);
						syncParams.put(SyncStateKey.ITEM_CURRENT_SIZE, syncEvent._param1);
						syncParams.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
						syncParams.put(SyncStateKey.ITEMS_COUNT, syncEvent._param4);
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 6:
						syncing = true;
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event SUSPENDING " + describeDatabase(syncEvent._dbId));
						}
						break;
					case 24:
						syncing = true;
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event< TOTAL_NUMBER_OF_ITEMS RECEIVING_ITEMS: ITEM_SIZE:" + syncEvent._param2 + describeDatabase(syncEvent._dbId));
						}
						syncParams.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
						syncParams.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
						syncParams.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
						break;
					case 26:
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.logTag, "SYNC SDK - Sync Event< GET_PENDING_COUNT RECEIVING_ITEMS: ITEM_SIZE:" + syncEvent._param1 + describeDatabase(syncEvent._dbId));
						}
						syncParams.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
						syncParams.put(SyncStateKey.PENDING_COUNT, syncEvent._param1);
						break;
				}
				// Observers are notified only when SyncTools maps the numeric state; unmapped
				// states just update syncing.
				syncState = SyncTools.getSyncState(syncEvent._syncState);
				if (syncState != null) {
					notifyObserver(syncState, syncParams);
				}
			}
		}
	}

	/**
	 * Zeros are allowed only before the first non-zero entry. [0,2] returns true, [0,0] returns
	 * false, and [2,0] throws SyncException(3).
	 */
	private static boolean isSyncModeValid(final int[] a_IntSyncMode) throws SyncException {
		boolean isValid = false;
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - isSyncModeValid");
		}
		for (final int tabSyncMode : a_IntSyncMode) {
			if (tabSyncMode != 0) {
				isValid = true;
			} else if ((tabSyncMode == 0) && (isValid)) {
				throw new SyncException(3);
			}
		}
		return isValid;
	}

	/**
	 * Day of month must be 0 to 31 and day of week 0 to 7, both inclusive, and both must be
	 * Integers or 3 is thrown. A copy is stored, and null or empty input clears it. Nothing is
	 * sent to the engine here; only registerDatabase uses the map.
	 */
	@Override
	public void setScheduling(final Map<SyncSchedulingKey, Object> a_SchedulingMap) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setScheduling");
		}
		if (a_SchedulingMap != null && !a_SchedulingMap.isEmpty()) {
			// check parameter
			// SYNC_SCHEDULING_DAY_OF_MONTH
			if (a_SchedulingMap.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH) != null) {
				try {
					final int time = (Integer) a_SchedulingMap.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH);
					if ((time < 0) || (time > 31)) {
						throw new SyncException(3);
					}
				} catch (final ClassCastException e) {
					throw new SyncException(3);
				}
			}
			// SYNC_SCHEDULING_DAY_OF_WEEK
			if (a_SchedulingMap.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK) != null) {
				try {
					final int time = (Integer) a_SchedulingMap.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK);
					if ((time < 0) || (time > 7)) {
						throw new SyncException(3);
					}
				} catch (final ClassCastException e) {
					throw new SyncException(3);
				}
			}
			// Save parameter
			scheduling = new HashMap<SyncSchedulingKey, Object>(a_SchedulingMap);
		} else if (scheduling != null) {
			scheduling.clear();
		}
	}

	@Override
	public Map<SyncSchedulingKey, Object> getScheduling() throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - getScheduling");
		}
		// Throws 11 only while null; a map emptied by setScheduling is returned as an empty map.
		if (scheduling == null) {
			throw new SyncException(11);
		}
		return scheduling;
	}

	@Override
	public void resetScheduling() throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - resetScheduling");
		}
		// Sends a disable request with database id -1 and leaves the local scheduling map
		// unchanged.
		SyncCoreServices.setSyncSchedule(context, false, -1, 1, -1);
	}

	@Override
	public List<SyncAccount> getContactSyncAccounts() {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - getContactSyncAccounts");
		}
		// Returns the live list, which may be null before any reply or setter call.
		return contactSyncAccounts;
	}

	@Override
	public void setContactSyncAccounts(final ArrayList<SyncAccount> a_SyncAccounts) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setContactSyncAccounts");
		}
		// Null or empty throws 3. Setting contactAccountsSet keeps later code-1 replies from
		// overwriting the list until a code-3 reply clears the flag.
		if (a_SyncAccounts == null) {
			throw new SyncException(3);
		} else if (a_SyncAccounts.isEmpty()) {
			throw new SyncException(3);
		}
		contactSyncAccounts = a_SyncAccounts;
		contactAccountsSet = true;
		final BAbstractSyncLauncherImpl$MyResultReceiver mReceiver = new BAbstractSyncLauncherImpl$MyResultReceiver(this, handler);
		SyncCoreServices.setContactSyncAccountParameters(context, a_SyncAccounts, mReceiver);
	}

	@Override
	public void setDeviceInformation(final DeviceInfo a_DeviceInfo) throws SyncException {
		if (logEnabled) {
			Log.d(CoreConfig.logTag, "SYNC SDK - setDeviceInformation");
		}
		// Each string is checked in turn and the first empty or null one throws 3; only a complete
		// DeviceInfo reaches the engine.
		if (a_DeviceInfo == null) {
			throw new SyncException(3);
		} else if (TextUtils.isEmpty(a_DeviceInfo.getFirmware())) {
			throw new SyncException(3);
		} else if (TextUtils.isEmpty(a_DeviceInfo.getSoftware())) {
			throw new SyncException(3);
		} else if (TextUtils.isEmpty(a_DeviceInfo.getManufacturer())) {
			throw new SyncException(3);
		} else if (TextUtils.isEmpty(a_DeviceInfo.getModel())) {
			throw new SyncException(3);
		} else if (TextUtils.isEmpty(a_DeviceInfo.getOem())) {
			throw new SyncException(3);
		}
		SyncCoreServices.setSyncDeviceInfoParameters(context, a_DeviceInfo);
	}

	/**
	 * Same checks as forceSlowSync: null throws 3 and empty throws 7. The counts come back later
	 * as state 26 events carrying PENDING_COUNT.
	 */
	@Override
	public void getPendingCount(final SyncDatabase[] a_Databases) throws SyncException {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "SYNC SDK - getPendingCount, dbs=" + Arrays.toString(a_Databases));
		}
		// check parameter
		if (a_Databases == null) {
			throw new SyncException(3);
		} else if (a_Databases.length == 0) {
			throw new SyncException(7);
		}
		if (a_Databases != null && a_Databases.length > 0) {
			final int[] syncDbs = new int[a_Databases.length];
			// Convert SyncDatabase to integer DB ids
			for (int i = 0; i < a_Databases.length; i++) {
				syncDbs[i] = SyncTools.getDbId(a_Databases[i]);
			}
			if (logEnabled) {
				Log.d(CoreConfig.logTag, "SYNC SDK - getPendingCount - SyncDatabase = " + Arrays.toString(a_Databases) + "- Databases = " + Arrays.toString(syncDbs));
			}
			SyncCoreServices.getPendingCount(context, syncDbs);
		}
	}

}
