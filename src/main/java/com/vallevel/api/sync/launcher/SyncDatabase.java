package com.vallevel.api.sync.launcher;

/**
 * Databases that the sync engine can synchronize.
 */
public enum SyncDatabase {
    CONTACT,
    EVENT,
    SETTINGS,
    SYNC_ACCOUNT
}
