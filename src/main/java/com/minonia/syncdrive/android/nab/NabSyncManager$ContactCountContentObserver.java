package com.minonia.syncdrive.android.nab;

import android.database.ContentObserver;

class NabSyncManager$ContactCountContentObserver extends ContentObserver {
    private boolean dirty;
    private long lastRefreshTime;

    NabSyncManager$ContactCountContentObserver() {
        // A null handler means onChange is not bound to any particular thread's looper.
        super(null);
        // Starts dirty, so the first query always reaches the server.
        this.dirty = true;
        this.lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        this.dirty = true;
    }

    public final boolean needsRefresh() {
        // Also true once more than 5000 ms have passed since the last refresh. For example, 6000
        // ms after markRefreshed it returns true with no contact change.
        return this.dirty || System.currentTimeMillis() - this.lastRefreshTime > 5000;
    }

    public final void markRefreshed() {
        this.dirty = false;
        this.lastRefreshTime = System.currentTimeMillis();
    }
}
