package com.vallevel.api.userdirectory;

/**
 * User-directory operation that a notification reports on.
 */
public enum UserState {
    SET_AUTHENTICATION,
    LOGIN,
    LOGOUT,
    RETRIEVE_STORAGE,
    SET_PUSH_TOKEN,
    RETRIEVE_REMOTE_ACCOUNTS,
    NONE,
    FINALIZE_ACCOUNT,
    FORGOT_PASSWORD,
    CREATE_ACCOUNT,
    REQUEST_SMS_CODE
}
