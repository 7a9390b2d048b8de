/*
 * Merges the sync engine's replies into the launcher's package-visible fields. Once the launcher
 * counts as initialized, it also notifies service observers and registers the receiver for later
 * update broadcasts. Result code 1 carries the whole configuration. For it, values the launcher
 * already holds win and engine values only fill keys that are missing. Codes 2 and 3 replace the
 * sync parameters or the contact accounts outright and clear the matching "set" flag. A
 * ResultReceiver built with a Handler runs onReceiveResult on that handler's thread, so these
 * field writes happen on the thread that owns the launcher's handler.
 */
package com.vallevel.api.sync.launcher.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ResultReceiver is Parcelable and this subclass declares no CREATOR field, so the lint check that
 * asks for one is suppressed.
 */
@SuppressLint("ParcelCreator")
public class BAbstractSyncLauncherImpl$MyResultReceiver extends ResultReceiver {
    /**
     * The launcher whose fields this receiver reads and overwrites. UpdateSyncParametersReceiver
     * writes the same fields, and so do the launcher's own setters.
     */
    final BAbstractSyncLauncherImpl launcher;

    /**
     * The launcher passes its own handler here, so replies are delivered on the thread that
     * created the launcher rather than on a binder thread.
     */
    public BAbstractSyncLauncherImpl$MyResultReceiver(BAbstractSyncLauncherImpl syncLauncher, Handler h) {
        super(h);
        this.launcher = syncLauncher;
    }

    /**
     * Called once per reply. Every branch ends at the shared initialized check, so observers are
     * notified after any reply once the first full snapshot has arrived.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (BAbstractSyncLauncherImpl.logEnabled) {
            Log.d(CoreConfig.logTag, "SYNC SDK - onReceiveResult - a_ResultCode = " + resultCode);
        }
        // Code 1 is the full snapshot: sync parameters, declared database ids, per-database
        // configurations, scheduling and contact accounts, each under its own bundle key.
        if (resultCode == 1) {
            if (resultData != null) {
                HashMap<SyncConfigKey, Object> dataMap = (HashMap<SyncConfigKey, Object>) resultData
                        .getSerializable("sync_params");
                // With no local map yet, the flag is forced false so the engine values below are
                // always merged into the new empty map.
                if (this.launcher.syncParameters == null) {
                    this.launcher.syncParameters = new HashMap<>();
                    if (BAbstractSyncLauncherImpl.logEnabled) {
                        Log.d(CoreConfig.logTag, "SYNC SDK - onReceiveResult - _syncParameters = ");
                    }
                    this.launcher.syncParametersSet = false;
                }
                // syncParametersSet is true only after setSyncParameters stored a non-empty map;
                // the app's map is then left untouched. Otherwise each key is copied only when
                // absent, so a local SYNC_HISTORY_SIZE of 10 stays 10 even if the engine reports
                // 20.
                if (!this.launcher.syncParametersSet) {
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SYNC_WHILE_ROAMING)) {
                        // The engine value is copied even when it is null; the key then counts as
                        // present, and later code-1 replies will not replace it.
                        this.launcher.syncParameters.put(SyncConfigKey.SYNC_WHILE_ROAMING, dataMap.get(SyncConfigKey.SYNC_WHILE_ROAMING));
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE)) {
                        this.launcher.syncParameters.put(SyncConfigKey.SYNC_TRANSFER_MODE, dataMap.get(SyncConfigKey.SYNC_TRANSFER_MODE));
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
                        // Unlike the keys above, this one is added only when the engine map
                        // actually contains it, so a missing key stays missing.
                        if (dataMap.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
                            this.launcher.syncParameters.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO, dataMap.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO));
                        }
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SYNC_STOP_LOW_BATTERY)) {
                        this.launcher.syncParameters.put(SyncConfigKey.SYNC_STOP_LOW_BATTERY, dataMap.get(SyncConfigKey.SYNC_STOP_LOW_BATTERY));
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP)) {
                        this.launcher.syncParameters.put(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP, dataMap.get(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP));
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SYNC_HISTORY_SIZE)) {
                        this.launcher.syncParameters.put(SyncConfigKey.SYNC_HISTORY_SIZE, dataMap.get(SyncConfigKey.SYNC_HISTORY_SIZE));
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.ENABLE_AUTHENTICATION_MD5)) {
                        this.launcher.syncParameters.put(SyncConfigKey.ENABLE_AUTHENTICATION_MD5, dataMap.get(SyncConfigKey.ENABLE_AUTHENTICATION_MD5));
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SERVER_URL)) {
                        // The URLs are added only when the engine value is non-null, so a null
                        // engine URL leaves the key absent and a later reply can still fill it.
                        if (dataMap.get(SyncConfigKey.SERVER_URL) != null) {
                            this.launcher.syncParameters.put(SyncConfigKey.SERVER_URL, dataMap.get(SyncConfigKey.SERVER_URL));
                        }
                    }
                    if (!this.launcher.syncParameters.containsKey(SyncConfigKey.SERVER_WIFI_URL)) {
                        if (dataMap.get(SyncConfigKey.SERVER_WIFI_URL) != null) {
                            this.launcher.syncParameters.put(SyncConfigKey.SERVER_WIFI_URL, dataMap.get(SyncConfigKey.SERVER_WIFI_URL));
                        }
                    }
                } else if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag, "SYNC SDK - onReceiveResult - _syncParameters ignored");
                }
                // The list is rebuilt on every code-1 reply. registerDatabase rejects any database
                // whose id is not in it. When the array is missing, the previous list, possibly
                // null, is kept.
                int[] dataIds = resultData.getIntArray("declared_dbids");
                if (dataIds != null) {
                    this.launcher.declaredDbIds = new ArrayList<>(dataIds.length);
                    for (int dbId : dataIds) {
                        this.launcher.declaredDbIds.add(dbId);
                    }
                } else {
                    Log.e(CoreConfig.logTag, "SYNC SDK - onReceiveResult - declared databases not initialized");
                }
                HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> mapTmp = (HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>)
                        resultData.getSerializable("sync_database_configuration_parameters_map");
                // initialize normally creates this map; it is recreated here only if a reply
                // arrives while the field is null.
                if (this.launcher.databaseConfigs == null) {
                    this.launcher.databaseConfigs = new HashMap<>();
                }
                Iterator<Map.Entry<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>> it = mapTmp.entrySet().iterator();
                if (it != null) {
                    while (it.hasNext()) {
                        Map.Entry<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> entry = it.next();
                        if (entry.getKey() != null) {
                            // Databases the launcher already knows keep their local configuration
                            // entirely. Only databases absent locally are taken from the engine,
                            // and the get just above therefore yields null and a new map is made.
                            if (!this.launcher.databaseConfigs.containsKey(entry.getKey())) {
                                Map<SyncDatabaseConfigKey, Object> mapInfosDatabaseTmpFromDevice = this.launcher.databaseConfigs.get(entry.getKey());
                                if (mapInfosDatabaseTmpFromDevice == null) {
                                    mapInfosDatabaseTmpFromDevice = new HashMap<>();
                                }
                                Map<SyncDatabaseConfigKey, Object> mapInfosDatabaseTmpFromDS = mapTmp.get(entry.getKey());
                                // Only the three keys ENABLE_AUTO_SYNC, ENABLE_SCHEDULING and
                                // BACKGROUND_SYNC_PROFILE are copied. The put after each key
                                // stores the map under the database, so the database appears as
                                // soon as any one key is added. An empty engine map adds nothing.
                                if (mapInfosDatabaseTmpFromDS != null && !mapInfosDatabaseTmpFromDS.isEmpty()) {
                                    if (!mapInfosDatabaseTmpFromDevice.containsKey(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC)) {
                                        mapInfosDatabaseTmpFromDevice.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC,
                                                mapInfosDatabaseTmpFromDS.get(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC));
                                        this.launcher.databaseConfigs.put(entry.getKey(), mapInfosDatabaseTmpFromDevice);
                                    }
                                    if (!mapInfosDatabaseTmpFromDevice.containsKey(SyncDatabaseConfigKey.ENABLE_SCHEDULING)) {
                                        mapInfosDatabaseTmpFromDevice.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING,
                                                mapInfosDatabaseTmpFromDS.get(SyncDatabaseConfigKey.ENABLE_SCHEDULING));
                                        this.launcher.databaseConfigs.put(entry.getKey(), mapInfosDatabaseTmpFromDevice);
                                    }
                                    if (!mapInfosDatabaseTmpFromDevice.containsKey(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE)) {
                                        mapInfosDatabaseTmpFromDevice.put(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE,
                                                mapInfosDatabaseTmpFromDS.get(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE));
                                        this.launcher.databaseConfigs.put(entry.getKey(), mapInfosDatabaseTmpFromDevice);
                                    }
                                }
                            }
                        }
                    }
                }
                // Scheduling is merged key by key like the sync parameters, with local values
                // winning. There is no "set" flag here, so every code-1 reply fills missing keys
                // even after setScheduling.
                HashMap<SyncSchedulingKey, Object> dataMapScheduling = (HashMap<SyncSchedulingKey, Object>)
                        resultData.getSerializable("param_scheduling");
                if (this.launcher.scheduling == null) {
                    this.launcher.scheduling = new HashMap<>();
                }
                if (!this.launcher.scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH)) {
                    this.launcher.scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH,
                            dataMapScheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH));
                }
                if (!this.launcher.scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK)) {
                    this.launcher.scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK,
                            dataMapScheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK));
                }
                if (!this.launcher.scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY)) {
                    this.launcher.scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY,
                            dataMapScheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY));
                }
                if (!this.launcher.scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY)) {
                    this.launcher.scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY,
                            dataMapScheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY));
                }
                if (!this.launcher.scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY)) {
                    this.launcher.scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY,
                            dataMapScheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY));
                }
                if (!this.launcher.scheduling.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER)) {
                    this.launcher.scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER,
                            dataMapScheduling.get(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER));
                }
                // The engine's account list replaces the local one unless the app supplied its own
                // through setContactSyncAccounts; a code-3 reply clears that flag again.
                if (!this.launcher.contactAccountsSet) {
                    this.launcher.contactSyncAccounts = (ArrayList) resultData
                            .getSerializable("sync_account_parameters_map");
                } else if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.logTag, "SYNC SDK - onReceiveResult - _listSyncAccount ignored");
                }
                // Only a code-1 reply with data sets this. The launcher never clears it, so
                // afterwards every reply of any code reaches the notification below.
                this.launcher.initialized = true;
            } else {
                Log.e(CoreConfig.logTag, "SYNC SDK - onReceiveResult - sync parameters not initialized");
            }
        } else if (resultCode == 3) {
            this.launcher.contactAccountsSet = false;
            if (resultData != null) {
                Log.d(CoreConfig.logTag, "SYNC SDK - onReceiveResult - RECEIVER_RESULT_CODE_SYNC_ACCOUNT_PARAMS ");
                this.launcher.contactSyncAccounts = (ArrayList) resultData
                        .getSerializable("sync_account_parameters_map");
            }
        } else if (resultCode == 2) {
            this.launcher.syncParametersSet = false;
            if (resultData != null) {
                Log.d(CoreConfig.logTag, "SYNC SDK - onReceiveResult - RECEIVER_RESULT_CODE_SET_SYNC_PARAMS ");
                this.launcher.syncParameters = (HashMap) resultData
                        .getSerializable("sync_parameters_map");
            }
        }
        if (this.launcher.initialized) {
            if (BAbstractSyncLauncherImpl.logEnabled) {
                Log.d(CoreConfig.logTag, "SYNC SDK - onServiceStartedAndInitialized");
            }
            this.launcher.serviceObservers.notifyServiceStartedObservers();
            // The flag prevents registering the same receiver twice. onServiceStopped unregisters
            // it and clears the flag, so the next reply after a restart registers a fresh
            // receiver.
            if (!this.launcher.receiverRegistered) {
                this.launcher.updateReceiver = new BAbstractSyncLauncherImpl$UpdateSyncParametersReceiver(this.launcher);
                // The three actions are built through DeviceServiceApi.getAction from the same
                // base strings that UpdateSyncParametersReceiver compares against, so both sides
                // must change together.
                final IntentFilter filter = new IntentFilter(DeviceServiceApi.getAction(this.launcher.context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncParameters"));
                filter.addAction(DeviceServiceApi.getAction(this.launcher.context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncAccountParameters"));
                filter.addAction(DeviceServiceApi.getAction(this.launcher.context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncDatabaseConfigurationParameters"));
                // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery
                // to broadcasts sent from within the same app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.launcher.context.registerReceiver(this.launcher.updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.launcher.context.registerReceiver(this.launcher.updateReceiver, filter);
                }
                this.launcher.receiverRegistered = true;
            }
        }
    }
}
