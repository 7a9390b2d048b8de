package com.vallevel.api.userdirectory;

/**
 * Keys of the details map that comes with a UserState.
 */
public enum UserStateKey {
    ERROR_CODE,
    STORAGE,
    RESPONSE_VALUE,
    REMOTE_ACCOUNTS,
    DATA_ON_SERVER,
    NEW_DEVICE
}
