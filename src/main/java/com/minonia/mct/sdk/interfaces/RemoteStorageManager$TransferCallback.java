package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Settings;

/**
 * Two state queries plus the events of one transfer, including received settings.
 */
public interface RemoteStorageManager$TransferCallback {
        boolean isPaused();
        boolean isCancelled();

        void onStart();
        void onProgress(ProgressInfo progressInfo);
        void onSettings(Settings settings);
        void onError(Exception e);
    }
