package com.vallevel.api.sync.launcher;

/**
 * Direction of a synchronization: two-way, restore from the server or backup to it.
 */
public enum SyncProfile {
    SYNC,
    RESTORE,
    BACKUP
}
