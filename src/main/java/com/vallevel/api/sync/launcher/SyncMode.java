package com.vallevel.api.sync.launcher;

/**
 * SyncML synchronization modes of a database: two-way, slow, one-way from the client or the
 * server, and refresh from the client or the server.
 */
public enum SyncMode {
    CLIENT_2WAY_SYNC,
    SLOW_SYNC,
    CLIENT_1WAY_SYNC,
    CLIENT_REFRESH_SYNC,
    SERVER_1WAY_SYNC,
    SERVER_REFRESH_SYNC
}
