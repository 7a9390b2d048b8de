package com.bridato.syncdrive.android.model.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class keeps track of the state of the upload queue (paused/cancelled...)
 */
@Singleton
public class UploadQueueState {

    /**
     * Public monitor object that callers synchronize on.
     */
    public final Object lock = new Object();

    private volatile boolean paused = false;

    private volatile boolean cancelled = false;

    /**
     * Not volatile, unlike the other flags, and nothing here changes it, so isReady always returns
     * true.
     */
    private boolean ready = true;

    @Inject
    public UploadQueueState() {}

    public final boolean isReady() {
        return ready;
    }

}
