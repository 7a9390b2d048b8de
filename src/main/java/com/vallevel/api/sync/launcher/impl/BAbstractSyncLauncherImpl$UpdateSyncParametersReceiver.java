/*
 * Applies the sync engine's update broadcasts to the launcher after MyResultReceiver has
 * registered this receiver. The intent action selects which field changes, and each intent carries
 * a "sync_params" bundle. Sync parameters are merged entry by entry, with incoming values
 * overwriting local ones. Contact accounts and database configurations are replaced whole. Any
 * Throwable is logged, so a malformed broadcast does not leave the receiver.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BAbstractSyncLauncherImpl$UpdateSyncParametersReceiver extends BroadcastReceiver {
    /**
     * The launcher shared with MyResultReceiver; both write its syncParameters,
     * contactSyncAccounts and databaseConfigs fields.
     */
    final BAbstractSyncLauncherImpl launcher;

    BAbstractSyncLauncherImpl$UpdateSyncParametersReceiver(BAbstractSyncLauncherImpl syncLauncher) {
        this.launcher = syncLauncher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BAbstractSyncLauncherImpl.logEnabled) {
            Log.d(CoreConfig.logTag, "SYNC SDK - UpdateSyncParametersReceiver - onReceive intent " + intent.getAction());
        }
        try {
            // Actions are compared case-insensitively against the same getAction strings added to
            // the IntentFilter in MyResultReceiver.
            if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncParameters"))) {
                Bundle b = intent.getBundleExtra("sync_params");
                if (b != null) {
                    if (this.launcher.syncParameters == null) {
                        this.launcher.syncParameters = new HashMap<>();
                        if (BAbstractSyncLauncherImpl.logEnabled) {
                            Log.d(CoreConfig.logTag, "SYNC SDK - UpdateSyncParametersReceiver - _syncParameters = ");
                        }
                    }
                    HashMap<SyncConfigKey, Object> dataMap = (HashMap<SyncConfigKey, Object>) b.getSerializable("sync_parameters_map");
                    if (dataMap != null) {
                        // Unlike the code-1 merge in MyResultReceiver, incoming entries overwrite
                        // local ones, including values the app set. Local {A:1, B:2} plus incoming
                        // {B:3} gives {A:1, B:3}. syncParametersSet is not changed.
                        for (Map.Entry<SyncConfigKey, Object> entry : dataMap.entrySet()) {
                            this.launcher.syncParameters.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncAccountParameters"))) {
                Bundle b = intent.getBundleExtra("sync_params");
                if (b != null) {
                    ArrayList<SyncAccount> listSyncAccount = (ArrayList<SyncAccount>) b.getSerializable("sync_account_parameters_map");
                    if (listSyncAccount != null) {
                        // The reference is replaced and contactAccountsSet is left as it was; a
                        // null list keeps the current accounts.
                        this.launcher.contactSyncAccounts = listSyncAccount;
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncDatabaseConfigurationParameters"))) {
                Bundle b = intent.getBundleExtra("sync_params");
                if (b != null) {
                    HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> mapDatabaseConfigs = (HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>)
                            b.getSerializable("sync_database_configuration_parameters_map");
                    if (mapDatabaseConfigs != null) {
                        // The whole map is swapped, so databases registered locally but absent
                        // from the broadcast drop out of databaseConfigs.
                        this.launcher.databaseConfigs = mapDatabaseConfigs;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(CoreConfig.logTag, "SYNC SDK - UpdateSyncParametersReceiver - onReceive Throwable ", t);
        }
    }
}
