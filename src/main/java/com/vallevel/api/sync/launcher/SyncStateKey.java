package com.vallevel.api.sync.launcher;

/**
 * Keys of the details map that comes with a SyncState.
 */
public enum SyncStateKey {
    ERROR_CODE,
    PENDING_COUNT,
    SYNC_TYPE,
    ERROR_CODE_HTTP,
    ITEM_DISPLAY_NAME,
    ITEM_POSITION,
    ITEM_CURRENT_SIZE,
    ITEM_SIZE,
    ITEMS_COUNT,
    SYNC_DATABASE
}
