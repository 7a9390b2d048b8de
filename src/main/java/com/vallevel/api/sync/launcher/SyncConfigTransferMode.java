package com.vallevel.api.sync.launcher;

/**
 * Networks on which a sync may transfer data.
 */
public enum SyncConfigTransferMode {
    SYNC_TRANSFER_MODE_ALL,
    SYNC_TRANSFER_MODE_WIFI,
    SYNC_TRANSFER_MODE_3G,
    SYNC_TRANSFER_MODE_4G,
    SYNC_TRANSFER_MODE_MOBILE_NETWORK
}
