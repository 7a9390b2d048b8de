package com.vallevel.api.sync.launcher;

/**
 * Told when the core service is started and when it stops.
 */
public interface ServiceObserver {
    void onServiceStarted();

    void onServiceStopped();
}
