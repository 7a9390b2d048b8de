/*
 * Translates values from the user directory service into the public API's types: event codes
 * become user states, return codes become API return codes, and the service authentication state,
 * device agent and storage records become API objects. Each static method stands alone and keeps
 * no state between calls. Codes with no mapping give null rather than an exception. A null device
 * agent gives a null Device, but a null storage record gives an empty Storage. Debug logging
 * depends on a flag copied from DefaultUserDirectory.debug when the class is initialised.
 */
package com.vallevel.api.userdirectory.impl;

import android.util.Log;

import com.vallevel.api.userdirectory.AuthenticationState;
import com.vallevel.api.userdirectory.Device;
import com.vallevel.api.userdirectory.Storage;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.userdirectory.UserData;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserDirectoryManager$AuthenticationState;
import com.vallevel.service.userdirectory.UserStorage;

import java.util.ArrayList;

/**
 * The Class UserDirectoryApiTools.
 */
public class UserDirectoryApiTools {

    /** Define debug mode. */
    private static final boolean debug = DefaultUserDirectory.debug;

    /**
     * Converts a service event code into the user state of the API.
     * @param eventRetcode the Event code
     * @return the user state from Api, or null if the code is unknown
     */
    public static UserState getUserState(int eventRetcode) {
        // Logs only when debug is set, so the mapping result never depends on the flag.
        if (debug) {
            Log.d(CoreConfig.logTag, "UserDirectoryApiTools - UserState of " + eventRetcode);
        }
        // Many event codes collapse into one state; for example 14 and 26 both give LOGIN. Codes
        // in the gaps, such as 11, 13, 19 or 21, match no case and fall through to null.
        switch (eventRetcode) {
            case 0:
                return UserState.NONE;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return UserState.LOGIN;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                return UserState.FINALIZE_ACCOUNT;
            case 40:
            case 41:
            case 42:
            case 43:
                return UserState.FORGOT_PASSWORD;
            case 54:
                return UserState.SET_PUSH_TOKEN;
            case 66:
                return UserState.SET_AUTHENTICATION;
            case 77:
            case 78:
            case 79:
                return UserState.CREATE_ACCOUNT;
            case 81:
            case 82:
            case 83:
                return UserState.REQUEST_SMS_CODE;
            case 94:
            case 95:
                return UserState.LOGOUT;
            case 96:
                return UserState.RETRIEVE_STORAGE;
            case 97:
                return UserState.RETRIEVE_REMOTE_ACCOUNTS;
        }
        // Reached for any unlisted code, for example 50 or 80, so callers must handle a null
        // state.
        return null;
    }

    /**
     * Interpret the service return code in a understandable return code from the API.
     * @param userStateRetCode the Event return Code
     * @return the retCode from Api
     */
    public static UserDirectoryRetCode getUserRetCode(int userStateRetCode) {
        if (debug) {
            Log.d(CoreConfig.logTag, "UserDirectoryApiTools - getUserRetCode of " + userStateRetCode);
        }
        // Codes 10 to 35 and codes from 400 to 503 share one switch, and both 10 and 400 map to
        // ERROR_INTERNAL. An unlisted value such as 22 or 402 matches no case and falls through to
        // null.
        switch (userStateRetCode) {
            case 0:
                return UserDirectoryRetCode.NO_ERROR;
            case 10:
            case 400:
                return UserDirectoryRetCode.ERROR_INTERNAL;
            case 11:
                return UserDirectoryRetCode.ERROR_SAME_REQUEST_ONGOING;
            case 12:
                return UserDirectoryRetCode.ERROR_MISSING_PARAMETER;
            case 13:
                return UserDirectoryRetCode.ERROR_INVALID_PARAMETER;
            case 20:
                return UserDirectoryRetCode.ERROR_COMMUNICATION;
            case 21:
                return UserDirectoryRetCode.ERROR_NO_CERTIFICATE;
            case 23:
                return UserDirectoryRetCode.ERROR_PRECONDITION_FAILED;
            case 24:
                return UserDirectoryRetCode.ERROR_SERVER_NO_RESPONSE;
            case 25:
                return UserDirectoryRetCode.ERROR_CONNECTION_TIME_OUT;
            case 26:
                return UserDirectoryRetCode.ERROR_COMMUNICATION_RETRY;
            case 30:
                return UserDirectoryRetCode.ERROR_APPLICATION;
            case 31:
                return UserDirectoryRetCode.ERROR_SIM_SWAP_FORBIDDEN;
            case 32:
                return UserDirectoryRetCode.ERROR_LOW_BATTERY;
            case 33:
                return UserDirectoryRetCode.ERROR_NETWORK_UNAVAILABLE;
            case 34:
                return UserDirectoryRetCode.ERROR_PASSWORD_DONT_MATCH;
            case 35:
                return UserDirectoryRetCode.ERROR_INVALID_SMS_CODE;
            case 401:
                return UserDirectoryRetCode.ERROR_AUTHENTICATION;
            case 403:
                return UserDirectoryRetCode.ERROR_FORBIDDEN;
            case 404:
                return UserDirectoryRetCode.ERROR_NOT_FOUND;
            case 406:
                return UserDirectoryRetCode.ERROR_DEVICE_TYPE_NOT_FOUND;
            case 408:
                return UserDirectoryRetCode.ERROR_SESSION_TIMEOUT;
            case 409:
                return UserDirectoryRetCode.ERROR_USER_ALREADY_EXIST;
            case 500:
                return UserDirectoryRetCode.ERROR_SERVER_INTERNAL;
            case 503:
                return UserDirectoryRetCode.ERROR_SERVER_UNAVAILABLE;

            // Functional errors.
            case 40000000:
                // Codes in the 40000000 range are functional errors; 40000001 and 40000003 to
                // 40000009 are not listed and give null.
                return UserDirectoryRetCode.ERROR_CONNECTOR_FILE_ALREADY_EXIST;
            case 40000002:
                return UserDirectoryRetCode.ERROR_PARSING_XML;
            case 40000010:
                return UserDirectoryRetCode.ERROR_STATUS_CHANGE;
            case 40000011:
                return UserDirectoryRetCode.ERROR_COSID_CHANGE;

            // DeviceAgent specific errors.
            case 40000012:
                // The device-agent codes continue the same range directly after the functional
                // ones.
                return UserDirectoryRetCode.ERROR_TOO_MANY_DEVICES;
            case 40000013:
                return UserDirectoryRetCode.ERROR_DEVICE_AGENT_DELETED_ON_SERVER;
        }
        // Reached for every code not listed above.
        return null;
    }

    /**
     * Return authentication state
     * @param state state used on Service
     * @return state define on API
     */
    public static AuthenticationState getAuthenticationState(final UserDirectoryManager$AuthenticationState state) {
        if (debug) {
            Log.d(CoreConfig.logTag, "UserDirectoryApiTools - getAuthenticationState of " + state);
        }
        // A switch on an enum throws NullPointerException when state is null, so a null input does
        // not reach the null return below.
        switch (state) {
            case NONE:
                return AuthenticationState.NONE;
            case SUCCESS:
                return AuthenticationState.SUCCESS;
            case FAILED:
                return AuthenticationState.FAILED;
        }
        // Reached only for a constant other than NONE, SUCCESS and FAILED.
        return null;
    }

    /**
     * Gets the device.
     *
     * @param userDirectoryDeviceAgent the user directory device agent
     * @return the device
     */
    public static Device getDevice(UserDirectoryDeviceAgent userDirectoryDeviceAgent) {
        if (debug) {
            Log.d(CoreConfig.logTag, "UserDirectoryApiTools - getDevice");
        }

        // Allocated before the null check, and dropped on the else branch when the agent is null.
        Device device = new Device();

        if (userDirectoryDeviceAgent != null) {
            device._name = userDirectoryDeviceAgent.name;
            device._iconUrl = userDirectoryDeviceAgent.iconUrl;
            // currentDevice is a numeric flag: 0 marks a previous device, and any other value,
            // such as 1 or -1, marks the current one.
            if (userDirectoryDeviceAgent.currentDevice == 0) {
                if (debug) {
                    Log.v(CoreConfig.logTag, "UserDirectoryApiTools - " + "Previous Device : ");
                }
                device._isCurrent = false;
            }
            else {
                if (debug) {
                    Log.v(CoreConfig.logTag, "UserDirectoryApiTools - " + "Current Device : ");
                }

                device._isCurrent = true;
            }
            // The key and the last sync date are copied as they are, with no conversion.
            device._key = userDirectoryDeviceAgent.key;
            device._lastSyncDate = userDirectoryDeviceAgent.lastSyncDate;
            if (debug) {
                Log.v(CoreConfig.logTag, "UserDirectoryApiTools - getDevice - name = " + device._name + "lastSync = " + device._lastSyncDate
                    + "key = " + device._key + "_iconUrl = " + device._iconUrl);
            }
        }
        else {
            // A null agent gives a null Device rather than an empty one, unlike getStorage, which
            // returns an empty Storage.
            device = null;
        }
        return device;
    }

    /**
     * Gets the storage.
     *
     * @param userStorage the user storage
     * @return the storage
     */
    public static Storage getStorage(UserStorage userStorage) {

        // Always returned. For a null userStorage it is a fresh Storage with its default field
        // values.
        final Storage storage = new Storage();

        if (userStorage != null) {
            // The service's occupiedSpace becomes the API's _usedSpace.
            storage._availableSpace = userStorage.availableSpace;
            storage._usedSpace = userStorage.occupiedSpace;
            if (debug) {
                Log.v(CoreConfig.logTag, "UserDirectoryApiTools - getStorage - _availableSpace = " + storage._availableSpace + " _usedSpace = "
                    + storage._usedSpace);
            }
            // Parse data into storage._datas.
            if (userStorage.userDatas != null) {
                // Collects the per-item debug text so that it is written as one log line after the
                // loop; text is only appended when debug is set.
                String storeLogs = "";
                // The list is created only when the service sent item data, so _datas stays at its
                // default value otherwise.
                storage._datas = new ArrayList<>();
                for (final UserData userData : userStorage.userDatas) {
                    // Data is an inner class, so it must be created through the enclosing storage
                    // instance.
                    final Storage.Data data = storage.new Data();

                    // The item's totalBytes goes into _number, and its usedBytes goes into
                    // _usedSpace.
                    data._number = userData.totalBytes;
                    data._usedSpace = userData.usedBytes;

                    final UserStorage.Type storageDataType = userData.storageType;
                    if (debug) {
                        Log.d(CoreConfig.logTag, "UserDirectoryApiTools - getStorageDataType of " + storageDataType);
                    }
                    Storage.Type type;
                    // Service storage types map one to one by name. A null storageType would throw
                    // NullPointerException at this switch.
                    switch (storageDataType) {
                        case CONTACT:
                            type = Storage.Type.CONTACT;
                            break;
                        case SMS:
                            type = Storage.Type.SMS;
                            break;
                        case MMS:
                            type = Storage.Type.MMS;
                            break;
                        case CALLLOG:
                            type = Storage.Type.CALLLOG;
                            break;
                        case EVENT:
                            type = Storage.Type.EVENT;
                            break;
                        case IMAGE:
                            type = Storage.Type.IMAGE;
                            break;
                        case AUDIO:
                            type = Storage.Type.AUDIO;
                            break;
                        case VIDEO:
                            type = Storage.Type.VIDEO;
                            break;
                        case ALL:
                            type = Storage.Type.ALL;
                            break;
                        case DOC:
                            type = Storage.Type.DOC;
                            break;
                        case CONTACT_NO_ACCOUNT:
                            type = Storage.Type.CONTACT_NO_ACCOUNT;
                            break;
                        case MULTIMEDIA:
                            type = Storage.Type.MULTIMEDIA;
                            break;
                        case TRASH:
                            type = Storage.Type.TRASH;
                            break;
                        default:
                            // Logged whether or not debug is set. The item is still added with a
                            // null type, so the list always has one entry per service item.
                            Log.e(CoreConfig.logTag, "UserDirectoryApiTools - getStorageDataType: Type not declared in API: " + storageDataType);
                            type = null;
                            break;
                    }
                    data._type = type;
                    if (debug) {
                        storeLogs += "getStorage - data: type = " + data._type + " number = " + data._number + " usedSpace = " + data._usedSpace;
                    }
                    // Items are appended in the same order as userStorage.userDatas.
                    storage._datas.add(data);
                }
                if (debug) {
                    Log.v(CoreConfig.logTag, "UserDirectoryApiTools - " + storeLogs + " getStorage - number of data = " + storage._datas.size());
                }
            }
        }
        return storage;
    }
}
