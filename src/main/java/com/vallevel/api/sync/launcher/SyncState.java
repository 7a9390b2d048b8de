package com.vallevel.api.sync.launcher;

/**
 * Progress states of a synchronization as reported to API observers.
 */
public enum SyncState {
    START_SYNC,
    END_SYNC,
    SUSPENDED,
    GET_PENDING_COUNT,
    INITIALIZING,
    AUTHENTICATING,
    AUTHENTICATED,
    CONNECTING,
    TOTAL_NUMBER_OF_ITEMS,
    FINALIZING,
    SENDING_NUMBER_OF_CHANGES,
    RECEIVING_ITEMS,
    RECEIVING_NUMBER_OF_CHANGES,
    SENDING_ITEMS,
    SUSPENDING
}
