package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;

/**
 * Supplies the handler for a sync started automatically when the battery recovers.
 */
public interface NabSyncManager$NabSyncListener {
    NabResultHandler getResultHandler();
}
