package com.bridato.syncdrive.android.model.nab.util;

/** The NAB (contacts sync) calls that the app makes. */
public enum NabActions {
    GET_APP_TOKENS, SYNCHRONIZE, CANCEL_SYNC, SET_PUSH_TOKEN, REFRESH_ACTIVITY, SET_ACCOUNT_FILE_PATH
}
