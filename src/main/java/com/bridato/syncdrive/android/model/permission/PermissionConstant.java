package com.bridato.syncdrive.android.model.permission;

import android.Manifest;

/**
 * The permission sets that the transfer flows ask for.
 */
public interface PermissionConstant {

    String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    String[] MESSAGES_PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS};

    String[] CALL_LOGS_PERMISSIONS = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};

    String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Needed by every flow: files and the phone state. */
    String[] COMMON_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /** Asked for at the start. */
    String[] REQUIRED_PERMISSIONS = COMMON_PERMISSIONS;

    String[] STARTUP_PERMISSIONS = COMMON_PERMISSIONS;

    /** The sender reads contacts, messages and call logs. */
    String[] SEND_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG};

    /** The receiver writes them. */
    String[] RECEIVE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};

    String[] TRANSFER_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION};

    String[] EVERYTHING_SERVER = SEND_PERMISSIONS;

    String[] EVERYTHING_CLIENT = RECEIVE_PERMISSIONS;
}
