/*
 * Translates between the sync launcher API's enums (database, sync state, return code, sync mode,
 * sync type) and the integer values the engine uses. It also converts account lists between API
 * and contact types and turns device info into the engine's form. Every method is static, and no
 * state is shared beyond a debug flag read once when the class loads. Lookups from integer to enum
 * mostly return null for unknown values, while lookups from enum to integer fall back to a fixed
 * number. isFastSyncMode is built on toSlowSync, and the two account converters run in opposite
 * directions.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncMode;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.engine.engineclient.TDeviceInfo;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.List;

public class SyncTools {
    /**
     * Holds a copy of BAbstractSyncLauncherImpl.logEnabled taken when this class is initialized;
     * because it is a primitive copy, later changes to that field are not seen here.
     */
    private static boolean LOCAL_DEBUG = BAbstractSyncLauncherImpl.logEnabled;
    private static final String TAG = "SYNC- SyncTools - ";

    /**
     * Returns the engine id for a database and is the inverse of getDatabase for the four listed
     * constants, so getDatabase(getDbId(EVENT)) goes 2048 then back to EVENT. A constant not
     * listed falls through to the preset contact id. A null db throws NullPointerException at the
     * switch, after the log line runs.
     */
    public static int getDbId(SyncDatabase db) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getDbId of " + db);

        // the contact database is the default
        int dbId = 2;
        switch (db) {
            case CONTACT:
                dbId = 2;
                break;

            case EVENT:
                dbId = 2048;
                break;

            case SETTINGS:
                dbId = 262144;
                break;

            case SYNC_ACCOUNT:
                dbId = 1;
                break;

            default:
                break;
        }

        return dbId;
    }

    /**
     * Unlike getDbId, there is no fallback here: any id other than the four listed, for example 3,
     * returns null, so callers must check the result before using it.
     */
    public static SyncDatabase getDatabase(int dbId) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getDatabase from id " + dbId);

        SyncDatabase db = null;
        switch (dbId) {
            case 2:
                db = SyncDatabase.CONTACT;
                break;

            case 2048:
                db = SyncDatabase.EVENT;
                break;

            case 262144:
                db = SyncDatabase.SETTINGS;
                break;

            case 1:
                db = SyncDatabase.SYNC_ACCOUNT;
                break;

            default:
                break;
        }

        return db;
    }

    /**
     * Engine state codes are sparse and not in order, for example 21 is AUTHENTICATED and 24 is
     * TOTAL_NUMBER_OF_ITEMS. Any code not listed, such as 3, leaves state null and null is
     * returned.
     */
    public static SyncState getSyncState(int syncState) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "SyncState of " + syncState);

        SyncState state = null;
        switch (syncState) {
            case 0: {
                state = SyncState.INITIALIZING;
                break;
            }

            case 2: {
                state = SyncState.AUTHENTICATING;
                break;
            }

            case 21: {
                state = SyncState.AUTHENTICATED;
                break;
            }

            case 1: {
                state = SyncState.CONNECTING;
                break;
            }

            case 24: {
                state = SyncState.TOTAL_NUMBER_OF_ITEMS;
                break;
            }

            case 8: {
                state = SyncState.END_SYNC;
                break;
            }

            case 14: {
                state = SyncState.FINALIZING;
                break;
            }

            case 12: {
                state = SyncState.SENDING_NUMBER_OF_CHANGES;
                break;
            }

            case 5: {
                state = SyncState.RECEIVING_ITEMS;
                break;
            }

            case 13: {
                state = SyncState.RECEIVING_NUMBER_OF_CHANGES;
                break;
            }

            case 16: {
                state = SyncState.START_SYNC;
                break;
            }

            case 4: {
                state = SyncState.SENDING_ITEMS;
                break;
            }

            case 6: {
                state = SyncState.SUSPENDING;
                break;
            }

            case 7: {
                state = SyncState.SUSPENDED;
                break;
            }

            case 26: {
                state = SyncState.GET_PENDING_COUNT;
                break;
            }

            default: {
                break;
            }
        }

        return state;
    }

    /**
     * Maps an engine return code to the API code; 0 is OK and the error codes lie between 8194 and
     * 8244. Any code not matched by a case returns null. Because several engine codes share one
     * API value, this mapping cannot be reversed to a single engine code.
     */
    public static SyncRetCode getSyncRetCode(int retcode) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncRetCode of " + retcode);

        SyncRetCode seret = null;

        switch (retcode) {
            case 0: {
                seret = SyncRetCode.OK;
                break;
            }

            case 8197: {
                seret = SyncRetCode.CANCELLED;
                break;
            }

            case 8222: {
                seret = SyncRetCode.SKIPPED_FILES;
                break;
            }

            case 8199: {
                seret = SyncRetCode.BAD_REQUEST;
                break;
            }

            case 8206: {
                seret = SyncRetCode.FORBIDDEN;
                break;
            }

            case 8224: {
                seret = SyncRetCode.SERVER_OVER_QUOTA;
                break;
            }

            case 8208: {
                seret = SyncRetCode.USER_DEACTIVATED;
                break;
            }

            case 8209: {
                seret = SyncRetCode.BAD_AUTHENTICATION;
                break;
            }

            case 8226: {
                seret = SyncRetCode.SERVICE_UNAVAILABLE;
                break;
            }

            case 8231: {
                seret = SyncRetCode.GATEWAY_TIMEOUT;
                break;
            }

            // Six distinct engine codes collapse into INTERNAL, so which of them occurred is lost
            // once converted.
            case 8194:
            case 8198:
            case 8202:
            case 8203:
            case 8204:
            case 8207: {
                seret = SyncRetCode.INTERNAL;
                break;
            }

            case 8205: {
                seret = SyncRetCode.INVALID_URL;
                break;
            }

            case 8233: {
                seret = SyncRetCode.HTTP_COMMUNICATION;
                break;
            }

            case 8210: {
                seret = SyncRetCode.DEVICE_NOT_SUPPORTED;
                break;
            }

            case 8211: {
                seret = SyncRetCode.NO_RESPONSE;
                break;
            }

            case 8212: {
                seret = SyncRetCode.CLIENT_OVER_QUOTA;
                break;
            }

            case 8213: {
                seret = SyncRetCode.SERVER_FAILURE;
                break;
            }

            case 8200: {
                seret = SyncRetCode.COMMAND_FAILED;
                break;
            }

            case 8214: {
                seret = SyncRetCode.NO_MODIFICATION;
                break;
            }

            case 8215: {
                seret = SyncRetCode.NEW_VERSION_REQUIRED;
                break;
            }

            // Two engine codes both report ROAMING_NOT_ALLOWED.
            case 8216:
            case 8220: {
                seret = SyncRetCode.ROAMING_NOT_ALLOWED;
                break;
            }

            case 8217: {
                seret = SyncRetCode.WIFI_NOT_ALLOWED;
                break;
            }

            case 8218: {
                seret = SyncRetCode.NETWORK_UNAVAILABLE;
                break;
            }

            // Two engine codes both report NOT_ALLOWED.
            case 8201:
            case 8223: {
                seret = SyncRetCode.NOT_ALLOWED;
                break;
            }

            case 8195: {
                seret = SyncRetCode.NOT_ENOUGH_MEMORY;
                break;
            }

            case 8196: {
                seret = SyncRetCode.COMMUNICATION;
                break;
            }

            case 8219: {
                seret = SyncRetCode.SYNC_ALREADY_STARTED;
                break;
            }

            case 8221: {
                seret = SyncRetCode.SIM_SWAP_FORBIDDEN;
                break;
            }

            case 8225: {
                seret = SyncRetCode.PARTIAL_OK;
                break;
            }

            case 8227: {
                seret = SyncRetCode.LOW_BATTERY;
                break;
            }

            case 8228: {
                seret = SyncRetCode.NOT_INITIALIZED;
                break;
            }

            case 8229: {
                seret = SyncRetCode.TOKEN_EXPIRED;
                break;
            }

            case 8230: {
                seret = SyncRetCode.WIFI_AUTH_REQUESTED;
                break;
            }

            case 8232: {
                seret = SyncRetCode.COOKIE_EXPIRED;
                break;
            }

            case 8234: {
                seret = SyncRetCode.CERTIFICATE_NOT_VALID;
                break;
            }

            case 8235: {
                seret = SyncRetCode.PRECONDITION_FAILED;
                break;
            }

            case 8236: {
                seret = SyncRetCode.CALENDAR_NOT_SELECTED;
                break;
            }

            case 8237: {
                seret = SyncRetCode.CALENDAR_NOT_AVAILABLE;
                break;
            }

            case 8238: {
                seret = SyncRetCode.SYNC_DAILY_COUNT_REACHED;
                break;
            }

            case 8239: {
                seret = SyncRetCode.MEDIA_STORAGE_ACCESS;
                break;
            }

            case 8240: {
                seret = SyncRetCode.READY_START_SYNC;
                break;
            }

            case 8241: {
                seret = SyncRetCode.TRANSFER_MODE_MISMATCH;
                break;
            }

            // Case labels match by exact value, so listing 8243 and 8244 before 8242 has no effect
            // on the result.
            case 8243: {
                seret = SyncRetCode.COMMUNICATION_UNREACHABLE;
                break;
            }
            case 8244: {
                seret = SyncRetCode.NOT_STARTED;
                break;
            }
            case 8242: {
                seret = SyncRetCode.DELAYED;
                break;
            }
            default: {
                // Invalid sync code returned.
                break;
            }
        }

        return seret;
    }

    /**
     * Converts each fast mode into the matching slow mode, where the client or server side sends
     * everything again instead of only changes. Modes that are already slow, and any other mode,
     * come back unchanged, which is what isFastSyncMode relies on. A null sm throws
     * NullPointerException at the switch.
     */
    public static final SyncMode toSlowSync(SyncMode sm) {

        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "toSlowSync " + sm);

        // Starting from the input means the default branch returns sm itself rather than null.
        SyncMode smmode = sm;
        switch (sm) {
            case CLIENT_1WAY_SYNC:
                smmode = SyncMode.CLIENT_REFRESH_SYNC;
                break;
            case CLIENT_2WAY_SYNC:
                smmode = SyncMode.SLOW_SYNC;
                break;
            case SERVER_1WAY_SYNC:
                smmode = SyncMode.SERVER_REFRESH_SYNC;
                break;
            default:
                break;
        }
        return smmode;
    }

    /**
     * Gives the engine number for a mode, from 200 to 205. A mode not listed keeps the initial 0,
     * because there is no default branch. A null sm throws NullPointerException.
     */
    public static int getSyncMode(SyncMode sm) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncMode of " + sm);

        int tsmmode = 0;
        switch (sm) {
            case CLIENT_2WAY_SYNC:
                tsmmode = 200;
                break;
            case SLOW_SYNC:
                tsmmode = 201;
                break;
            case CLIENT_1WAY_SYNC:
                tsmmode = 202;
                break;
            case CLIENT_REFRESH_SYNC:
                tsmmode = 203;
                break;
            case SERVER_1WAY_SYNC:
                tsmmode = 204;
                break;
            case SERVER_REFRESH_SYNC:
                tsmmode = 205;
                break;

        }
        return tsmmode;
    }

    /**
     * A mode counts as fast exactly when toSlowSync changes it. For example, CLIENT_2WAY_SYNC
     * becomes SLOW_SYNC, which differs, so the result is true, while SLOW_SYNC maps to itself and
     * gives false. Any mode toSlowSync does not list also counts as not fast.
     */
    public static boolean isFastSyncMode(SyncMode sm) {

        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "isFastSyncMode " + sm);

        boolean result = true;
        // Enum constants are single instances, so == compares the modes correctly.
        if (sm == toSlowSync(sm)) result = false;

        return result;
    }

    /**
     * Get the engine sync type value from a sync type.
     */
    public static int getSyncType(SyncType syncType) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncType of " + syncType);

        // Starting at 0 means an unlisted type yields the same value as manual. Values 0 to 3 here
        // are the inverse of getSyncType(int) for the four listed types.
        int type = 0;

        switch (syncType) {
            case SYNC_TYPE_MODE_CLIENT_ALERT: {
                type = 2;
                break;
            }

            case SYNC_TYPE_MODE_MANUAL: {
                type = 0;
                break;
            }

            case SYNC_TYPE_MODE_SCHEDULED: {
                type = 1;
                break;
            }

            case SYNC_TYPE_MODE_SERVER_ALERT: {
                type = 3;
                break;
            }

            default: {
                break;
            }
        }

        return type;
    }

    /**
     * Get sync type from an engine sync type value; unknown values give manual.
     */
    public static SyncType getSyncType(int syncType) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncType of " + syncType);

        // Every branch below assigns stype, so unlike the other int lookups this one never returns
        // null. For example, 7 gives MANUAL, which converts back to 0, so an unknown engine value
        // turns into 0 after a round trip.
        SyncType stype = null;

        switch (syncType) {
            case 2: {
                stype = SyncType.SYNC_TYPE_MODE_CLIENT_ALERT;
                break;
            }

            case 0: {
                stype = SyncType.SYNC_TYPE_MODE_MANUAL;
                break;
            }

            case 1: {
                stype = SyncType.SYNC_TYPE_MODE_SCHEDULED;
                break;
            }

            case 3: {
                stype = SyncType.SYNC_TYPE_MODE_SERVER_ALERT;
                break;
            }

            default: {
                stype = SyncType.SYNC_TYPE_MODE_MANUAL;
                break;
            }
        }

        return stype;
    }

    /**
     * Get sync accounts from the contact accounts that are not excluded.
     *
     * @param syncaccounts contact accounts
     * @return the sync accounts, or null if the list is null or empty
     */
    public static List<SyncAccount> getSyncAccountsSynchronized(List<ContactAccount> syncaccounts) {

        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncAccountsSynchronized ");

        List<SyncAccount> saccounts = null;
        if (syncaccounts == null || syncaccounts.size() <= 0) {

            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "getAccounts empty parameter list");
        } else {
            // Capacity is the input size, but excluded accounts are dropped, so the list can end
            // up empty rather than null when every input account is excluded.
            saccounts = new ArrayList<SyncAccount>(syncaccounts.size());
            for (int i = 0; i < syncaccounts.size(); i++) {
                // Excluded accounts are skipped. readOnly is negated because the SyncAccount side
                // stores read-write, the same inversion that getContactSyncAccounts undoes.
                if (!syncaccounts.get(i).excluded) {
                    saccounts.add(new SyncAccount((String) syncaccounts.get(i).displayLabel, syncaccounts.get(i).name, syncaccounts.get(i).type, syncaccounts.get(i).isDefault, !syncaccounts.get(i).readOnly));
                }
            }

            // Only logs the accounts kept; it does not change the result.
            if (LOCAL_DEBUG) {
                for (int i = 0; i < saccounts.size(); i++) {
                    Log.d(CoreConfig.logTag, TAG + "getSyncAccountsSynchronized getAccountName " + saccounts.get(i).getAccountName() + " getAccountType() " + saccounts.get(i).getAccountType());
                }
            }
        }
        return saccounts;
    }

    /**
     * Get contact accounts from sync accounts, plus the slave accounts when an account is the default one.
     *
     * @param context
     * @param controller
     * @param syncaccounts
     * @return the contact accounts, or null if the list is null or empty
     */
    public static List<ContactAccount> getContactSyncAccounts(Context context, AccountController controller, List<SyncAccount> syncaccounts) {

        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getContactSyncAccounts ");

        List<ContactAccount> saccounts = null;
        if (syncaccounts == null || syncaccounts.size() <= 0) {

            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "getAccounts empty parameter list");
        } else {
            // Capacity is only a hint, because slave accounts added below can make the list longer
            // than the input.
            saccounts = new ArrayList<ContactAccount>(syncaccounts.size());
            for (int i = 0; i < syncaccounts.size(); i++) {
                // Each contact account is built from the name and type alone; the default and
                // read-only flags are copied onto it just after.
                ContactAccount ca = new ContactAccount(context, syncaccounts.get(i).getAccountName(), syncaccounts.get(i).getAccountType());
                ca.isDefault = syncaccounts.get(i).isDefault();
                ca.readOnly = !syncaccounts.get(i).isReadWrite();
                // List.contains compares with ContactAccount.equals, so what counts as a duplicate
                // depends on that method. Each check is a linear scan, so the cost grows with the
                // square of the list size.
                if (!saccounts.contains(ca)) saccounts.add(ca);
                // For each default account, the controller's slave accounts are added after it
                // unless already present. If several defaults are given, the controller is asked
                // once for each of them, and duplicates are filtered out each time.
                if (ca.isDefault) {
                    // The controller must return a non-null list, since size() is called on it
                    // directly.
                    List<ContactAccount> slaves = controller.getSlaveContactAccounts();
                    if (slaves.size() > 0) {
                        for (ContactAccount contactAccount : slaves) {
                            if (!saccounts.contains(contactAccount)) saccounts.add(contactAccount);
                        }
                    }
                }
            }

            if (LOCAL_DEBUG) {
                for (int i = 0; i < saccounts.size(); i++) {
                    Log.d(CoreConfig.logTag, TAG + "getContactSyncAccounts getAccountName " + saccounts.get(i).toStringEx());
                }
            }
        }
        return saccounts;
    }

    /**
     * Get the engine device info from the API device info.
     *
     * @param info
     * @return TDeviceInfo, or null if info is null
     */
    public static TDeviceInfo getTDeviceInfo(DeviceInfo info) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getTDeviceInfo ");

        // Stays null when info is null, and the caller gets null back.
        TDeviceInfo tinfo = null;
        if (info == null) {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "getTDeviceInfo invalid parameter");
        } else {
            // Only firmware, manufacturer, model, oem and software are set from info; each value
            // is assigned as returned by its getter.
            tinfo = new TDeviceInfo();
            tinfo.firmware = info.getFirmware();
            tinfo.manufacturer = info.getManufacturer();
            tinfo.model = info.getModel();
            tinfo.oem = info.getOem();
            tinfo.software = info.getSoftware();
        }
        return tinfo;
    }
}
