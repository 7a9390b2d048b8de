package com.vallevel.api.sync.launcher;

import java.util.Map;

/**
 * Told each state of a synchronization, with its details.
 */
public interface SyncObserver {
    void onSyncState(SyncState state, Map<SyncStateKey, Object> states);
}
