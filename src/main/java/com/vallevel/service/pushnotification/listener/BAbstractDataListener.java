/*
 * Turns a received SAN message body into push-notification dispatches and keeps the table that
 * maps incoming sync types to the mode codes sent on. onCreate must run first: it stores the
 * context and fills _syncModes with default codes, then overwrites any code whose property is
 * given. handleMessage parses the body with BSmsParser and, depending on the parsed command,
 * passes sync alerts to onAlert, builds settings or command parameters, or forwards an unparsed
 * body as plain text. onAlert turns each connector entry into client database ids paired with a
 * mode code, using getConnectorId for single ids. Every dispatch goes through
 * _pushNotificationManager, which this class never assigns, so it must be set before a message
 * arrives.
 */
package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.CommandParameters;
import com.vallevel.service.pushnotification.parameters.SettingsParameters;
import com.vallevel.service.pushnotification.parameters.SmsParameters;
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.service.pushnotification.parser.BSmsParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract class used to parse and handle SAN sms
 */
public abstract class BAbstractDataListener {

    /**
     * Evaluates to false whatever CoreConfig.DEBUG is, so every block guarded by it is skipped;
     * logs guarded by CoreConfig.DEBUG alone still run in debug builds.
     */
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

    private static final String TAG = "BAbstractDataListener - ";

    /**
     * Application context
     */
    protected Context _context = null;

    /**
     * Map used to handle different sync mode.
     * key : syncTypes as defined on android side (2w, 1w..)
     * values : syncTypes as defined into OMA DS.
     */
    protected Map<String, Integer> _syncModes = new HashMap<String, Integer>();

    /**
     * PushNotificationManager used to dispatch notifications
     */
    protected PushNotificationManager _pushNotificationManager;

    /**
     * Initializes the default sync modes and overrides them from the given parameters.
     *
     * @param context
     * @param parameters
     */
    public void onCreate(Context context, Map<String, String> parameters) {
        // Must run before handleMessage, because onAlert reads the _syncModes table filled here. A
        // null parameters map throws NullPointerException at the first lookup. Calling it again
        // rewrites the same eight keys, so the later values win.
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.logTag, TAG + "onCreate");
        }
        this._context = context;

        // Initialize default sync modes
        this._syncModes.put("1", 200);
        this._syncModes.put("2", 201);
        this._syncModes.put("3", 202);
        this._syncModes.put("4", 203);
        this._syncModes.put("5", 204);
        this._syncModes.put("6", 205);
        // Keys 100 and 101 default to the same codes as keys 3 and 6 (202 and 205); the BACKUP and
        // RESTORE properties below can set them apart.
        this._syncModes.put("100", 202);
        this._syncModes.put("101", 205);

        // Override from properties
        String syncModes_TWO_WAY_SYNC = parameters.get("TWO_WAY_SYNC");
        // An absent or empty property leaves the default in place. A non-empty value must parse as
        // a decimal int, otherwise Integer.valueOf throws NumberFormatException out of onCreate
        // after the earlier overrides were already applied. For example, TWO_WAY_SYNC=210 makes
        // key 1 map to 210 instead of 200.
        if (!TextUtils.isEmpty(syncModes_TWO_WAY_SYNC)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_TWO_WAY_SYNC=" + syncModes_TWO_WAY_SYNC);
            }
            this._syncModes.put("1", Integer.valueOf(syncModes_TWO_WAY_SYNC));
        }
        String syncModes_SLOW_SYNC = parameters.get("SLOW_SYNC");
        if (!TextUtils.isEmpty(syncModes_SLOW_SYNC)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_SLOW_SYNC=" + syncModes_SLOW_SYNC);
            }
            this._syncModes.put("2", Integer.valueOf(syncModes_SLOW_SYNC));
        }
        String syncModes_ONE_WAY_CLIENT = parameters.get("ONE_WAY_CLIENT");
        if (!TextUtils.isEmpty(syncModes_ONE_WAY_CLIENT)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_ONE_WAY_CLIENT=" + syncModes_ONE_WAY_CLIENT);
            }
            this._syncModes.put("3", Integer.valueOf(syncModes_ONE_WAY_CLIENT));
        }
        String syncModes_REFRESH_CLIENT = parameters.get("REFRESH_CLIENT");
        if (!TextUtils.isEmpty(syncModes_REFRESH_CLIENT)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_REFRESH_CLIENT=" + syncModes_REFRESH_CLIENT);
            }
            this._syncModes.put("4", Integer.valueOf(syncModes_REFRESH_CLIENT));
        }
        String syncModes_ONE_WAY_SERVER = parameters.get("ONE_WAY_SERVER");
        if (!TextUtils.isEmpty(syncModes_ONE_WAY_SERVER)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_ONE_WAY_SERVER=" + syncModes_ONE_WAY_SERVER);
            }
            this._syncModes.put("5", Integer.valueOf(syncModes_ONE_WAY_SERVER));
        }
        String syncModes_REFRESH_SERVER = parameters.get("REFRESH_SERVER");
        if (!TextUtils.isEmpty(syncModes_REFRESH_SERVER)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_REFRESH_SERVER=" + syncModes_REFRESH_SERVER);
            }
            this._syncModes.put("6", Integer.valueOf(syncModes_REFRESH_SERVER));
        }
        // Each override is independent of the others, so any subset of the eight properties may be
        // supplied.
        String syncModes_BACKUP = parameters.get("BACKUP");
        if (!TextUtils.isEmpty(syncModes_BACKUP)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_BACKUP=" + syncModes_BACKUP);
            }
            this._syncModes.put("100", Integer.valueOf(syncModes_BACKUP));
        }
        String syncModes_RESTORE = parameters.get("RESTORE");
        if (!TextUtils.isEmpty(syncModes_RESTORE)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "onCreate - SyncModes_RESTORE=" + syncModes_RESTORE);
            }
            this._syncModes.put("101", Integer.valueOf(syncModes_RESTORE));
        }
    }

    /**
     * Handle the SAN Vox sms.
     * The SMS is parsed. If it is a SAN SMS, dispatch it with following commands to PushNotificationManager:
     * SyncParameters, SettingsParameters, CommandParameters and Text Parameters
     *
     * @param params
     * @return true if the message was a Vox SMS, false otherwise
     */
    public boolean handleMessage(SmsParameters params) {
        // Becomes true for every message the parser accepts, whatever its command, even one with
        // no action. An unparsed body is still dispatched, but as text, and false is returned. A
        // null params only logs and returns false.
        boolean ret = false;
        if (params == null) {
            Log.e(CoreConfig.logTag, TAG + "handleMessage - invalid paramater: ");
        } else {
            // Logs the whole message body whenever CoreConfig.DEBUG is true, independent of
            // LOCAL_DEBUG.
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "handleMessage - messageBody: " + params.body);
            }
            // A fresh parser per message, so no parse state carries over between calls.
            BSmsParser parser = new BSmsParser();
            // Only StringIndexOutOfBoundsException is caught; any other runtime exception from
            // parsing propagates to the caller. After a caught failure the code still reads
            // parser.parsed, so the outcome depends on what the parser had set before throwing.
            try {
                parser.setCurrentMessage(params.body);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(CoreConfig.logTag, TAG + "parse exception " + e);
            }
            if (parser.parsed) {
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.logTag, TAG + "handleMessage - the message received is a Vox SMS");
                }
                switch (parser.command) {
                    case SYNC:
                        // A SYNC with no connector entries still returns true but dispatches
                        // nothing.
                        if (parser.connectorCount > 0) {
                            onAlert(parser.connectorSyncs);
                        }
                        break;

                    case SYNC_SETTINGS:
                        // Settings are copied field by field from the parser and dispatched
                        // directly. onAlert is not involved, so the parser's syncMode goes out
                        // unmapped by _syncModes.
                        SettingsParameters settingsParameters = new SettingsParameters();
                        settingsParameters.userAddress = parser.userAddress;
                        settingsParameters.serviceAddress = parser.serviceAddress;
                        settingsParameters.serviceCode = parser.serviceCode;
                        settingsParameters.syncMode = parser.syncMode;
                        settingsParameters.scheduleType = parser.scheduleType;
                        settingsParameters.scheduleParam1 = parser.scheduleParam1;
                        settingsParameters.scheduleParam2 = parser.scheduleParam2;
                        settingsParameters.onIds = parser.onIds;
                        settingsParameters.offIds = parser.offIds;
                        _pushNotificationManager.dispatchNotification(
                                PushNotificationManager.PushNotificationCommand.SYNC_SETTINGS,
                                PushNotificationManager.PushNotificationTransport.OMA_SAN,
                                settingsParameters);
                        break;

                    case COMMAND_UNKNOWN:
                        // An unrecognised command is still forwarded as a generic COMMAND. The
                        // parser's main type becomes the code, the specific command id becomes the
                        // text, and priority is fixed at 1.
                        CommandParameters commandParameters = new CommandParameters();
                        commandParameters.code = parser.mainType;
                        commandParameters.text = parser.specificCommandId;
                        commandParameters.priority = 1;
                        commandParameters.arguments = parser.commandArgs;
                        _pushNotificationManager.dispatchNotification(
                                PushNotificationManager.PushNotificationCommand.COMMAND,
                                PushNotificationManager.PushNotificationTransport.OMA_SAN,
                                commandParameters);
                        break;
                    default:
                        // No specific action for this command
                        break;
                }
                ret = true;
            } else {
                // Text goes out over VOX_SAN with the original params, whereas every parsed path
                // uses OMA_SAN.
                _pushNotificationManager.dispatchNotification(
                        PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT,
                        PushNotificationManager.PushNotificationTransport.VOX_SAN,
                        params);
            }
        }
        return ret;
    }

    /**
     * Based on the syn type received for each connector, build onMobile sync parameters and dispatch it to PushNotificationManager.
     * This method is not called if SYNC_SETTINGS is received.
     *
     * @param connectorSyncs The array which contains the different connectors to sync
     */
    protected void onAlert(BSmsParser.BConnectorSync[] connectorSyncs) {
        // Builds two parallel lists, one client database id and one mode code per entry, then
        // dispatches a single SYNC for the whole batch. connectorSyncs must be non-null;
        // handleMessage calls this only when the parser counted at least one connector.
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "onAlert");
        }

        // The map is created at declaration, so it is null only if a subclass reassigns it. It is
        // empty if onCreate has not run.
        if (this._syncModes != null) {
            if (this._syncModes.isEmpty()) {
                Log.e(CoreConfig.logTag, TAG + "onAlert: syncMode is empty.");
            } else {
                ArrayList<Integer> clientDb_Temp = new ArrayList<Integer>(connectorSyncs.length);
                ArrayList<Integer> serverUri_Temp = new ArrayList<Integer>(connectorSyncs.length);
                // action, code and syncMode are declared outside the loop, so they keep their
                // values from one connector to the next. An entry whose syncMainType matches no
                // case reuses the previous code, and once any entry sets action it stays set for
                // the whole batch.
                String action = null;
                int jj;
                Integer code = null;
                int syncMode = 0;

                // loop on connector syncs to populate client db and server uri
                for (jj = 0; jj < connectorSyncs.length; jj++) {
                    if (LOCAL_DEBUG) {
                        Log.v(CoreConfig.logTag, TAG + "onAlert : connector[" + jj + "] syncMainType=" + connectorSyncs[jj].syncMainType);
                    }
                    // Types 1 to 6 look up a mode code in _syncModes under the same number as a
                    // string. Types 100, 101 and 102 set action instead and leave code untouched.
                    switch (connectorSyncs[jj].syncMainType) {
                        case 1:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert 2 way sync");
                            }
                            code = this._syncModes.get("1");
                            break;

                        case 2:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert slow sync");
                            }
                            code = this._syncModes.get("2");
                            break;

                        case 3:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert client 1 way");
                            }
                            code = this._syncModes.get("3");
                            break;

                        case 4:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert refresh client");
                            }
                            code = this._syncModes.get("4");
                            break;

                        case 5:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert 1 way server");
                            }
                            code = this._syncModes.get("5");
                            break;

                        case 6:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert refresh server");
                            }
                            code = this._syncModes.get("6");
                            break;

                        case 100:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert : connector[" + jj + "] = BACKUP");
                            }
                            action = "backup";
                            break;

                        case 101:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert : connector[" + jj + "] = RESTORE");
                            }
                            action = "restore";
                            break;

                        case 102:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert : connector[" + jj + "] = SYNC");
                            }
                            action = "sync";
                            break;

                        default:
                            if (LOCAL_DEBUG) {
                                Log.v(CoreConfig.logTag, TAG + "onAlert sync mode NOT SUPPORTED");
                            }
                            break;
                    }

                    // Until some entry has found a code, syncMode is 0, so an entry of type 100 to
                    // 102 that comes first is paired with mode 0.
                    if (code != null) {
                        syncMode = code;
                    }
                    // Each accepted connector adds one or two entries, each paired with the
                    // current syncMode. Worked example: syncMainType 1 with connectorId 2 and
                    // default modes gives code 200 and client id getConnectorId(2) = 0x0800, so
                    // the lists become [0x0800] and [200].
                    switch (connectorSyncs[jj].connectorId) {
                        case 2:
                        case 4:
                        case 6:
                        case 16:
                        case 128:
                        case 8192:
                        case 16384:
                        case 32768:
                            // Of these ids, getConnectorId maps only 2 to a nonzero value
                            // (0x0800). The others come back as 0 and are added as 0.
                            int clientDb = getConnectorId(connectorSyncs[jj].connectorId);
                            clientDb_Temp.add(clientDb);
                            serverUri_Temp.add(syncMode);
                            break;

                        case 1:
                            // Connector 1 adds a single entry with client id 0x0002.
                            int[] list1 = {0x0002};
                            for (int j = 0; j <= 0; j++) {
                                clientDb_Temp.add(list1[j]);
                                serverUri_Temp.add(syncMode);
                            }
                            break;

                        case 57487:
                            // Connector 57487 adds two entries, 0x0002 and 0x0800, both paired
                            // with the same syncMode. For example, syncMainType 4 with default
                            // modes adds [0x0002, 0x0800] and [203, 203].
                            int[] list2 = {0x0002, 0x0800};
                            for (int j = 0; j <= 1; j++) {
                                clientDb_Temp.add(list2[j]);
                                serverUri_Temp.add(syncMode);
                            }
                            break;

                        default:
                            // Other connector ids add nothing, so a batch made only of them ends
                            // in the nothing-to-sync warning below.
                            Log.e(CoreConfig.logTag, TAG + "onAlert: database not supported");
                            break;
                    }
                }

                // The two lists always grow together, so they have the same size and the index jj
                // walks both.
                if (clientDb_Temp.size() > 0) {
                    int[] clientDb = new int[clientDb_Temp.size()];
                    int[] serverUri = new int[serverUri_Temp.size()];
                    Iterator<Integer> clientDbIterator = clientDb_Temp.iterator();

                    for (jj = 0; clientDbIterator.hasNext(); ++jj) {
                        Integer clientDbId = clientDbIterator.next();
                        clientDb[jj] = clientDbId;
                        serverUri[jj] = serverUri_Temp.get(jj);
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.logTag, TAG + "onAlert db : " + clientDb[jj] + " mode : " + serverUri[jj]);
                        }
                    }

                    if (clientDb.length > 0 && clientDb.length != jj) {
                        // create array with proper length: filter invalid ids
                        int[] clientDbTemp = new int[jj];
                        int[] serverUriTemp = new int[jj];
                        System.arraycopy(clientDb, 0, clientDbTemp, 0, jj);
                        System.arraycopy(serverUri, 0, serverUriTemp, 0, jj);
                        clientDb = clientDbTemp;
                        serverUri = serverUriTemp;
                    }

                    // build sync parameters to dispatch
                    SyncParameters syncParameters = new SyncParameters();
                    // The remaining fields are fixed for every alert: mode 1, three retries, and
                    // enabled, fastSync and forced all false.
                    syncParameters.mode = 1;
                    syncParameters.clientSyncTypes = clientDb;
                    // action doubles as the server URI. For a backup, restore or sync batch,
                    // serverUri holds that word and serverSyncTypes is null. Otherwise serverUri
                    // is null and serverSyncTypes carries the per-entry mode codes.
                    syncParameters.serverUri = action;
                    syncParameters.serverSyncTypes = (action == null) ? serverUri : null;
                    syncParameters.enabled = false;
                    syncParameters.retryCount = 3;
                    syncParameters.fastSync = false;
                    syncParameters.forced = false;
                    _pushNotificationManager.dispatchNotification(
                            PushNotificationManager.PushNotificationCommand.SYNC,
                            PushNotificationManager.PushNotificationTransport.OMA_SAN,
                            syncParameters);
                } else {
                    Log.w(CoreConfig.logTag, TAG + "onAlert: nothing to sync");
                }
            }
        } else {
            Log.e(CoreConfig.logTag, TAG + "onAlert: syncMode is null.");
        }
    }

    /**
     * Get the client connector id for an OMA connector id
     *
     * @param source OMA connector id
     * @return client connector id, 0 if not supported
     */
    private int getConnectorId(int source) {
        // Starts from 0x0002, keeps it for 1 and 57487, switches to 0x0800 for 2, and returns 0
        // for every other id. onAlert calls this only for the ids in its first connector case, and
        // it handles 1 and 57487 itself.
        int dest = 0x0002;
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "getConnectorId for db " + source);
        }
        switch (source) {
            case 1:
            case 57487:
                break;
            case 2:
                dest = 0x0800;
                break;
            default:
                dest = 0;
                break;
        }
        return dest;
    }

}
