package com.vallevel.api.sync.launcher;

/**
 * Settings a client passes to the sync launcher, keyed by this enum.
 */
public enum SyncConfigKey {
    SYNC_TRANSFER_MODE_AUTO,
    SYNC_TRANSFER_MODE,
    SYNC_WHILE_ROAMING,
    SERVER_URL,
    SERVER_WIFI_URL,
    SYNC_HISTORY_SIZE,
    ENABLE_LOGS_HTTP_PACKETS,
    STOP_IF_NO_CHANGE,
    ENQUEUE_SYNC,
    SYNC_STOP_LOW_BATTERY,
    SYNC_RESET_DATA_AFTER_SIM_SWAP,
    ENABLE_AUTHENTICATION_MD5
}
