package com.vallevel.api.sync.launcher;

/**
 * Per-database settings of the sync launcher.
 */
public enum SyncDatabaseConfigKey {
    ENABLE_AUTO_SYNC,
    ENABLE_SCHEDULING,
    CALENDAR_ID,
    CALENDAR_ACCOUNT,
    BACKGROUND_SYNC_PROFILE
}
