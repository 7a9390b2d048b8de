package com.vallevel.api;

import com.vallevel.api.sync.launcher.ServiceObserver;

/**
 * The SDK instance that ApiLauncherFactory creates: it tells its observers when the core service
 * starts and stops.
 */
public interface ApiInstance {
    void registerServiceObserver(ServiceObserver a_ServiceObserver) throws ApiException;

    void unregisterServiceObserver(ServiceObserver a_ServiceObserver) throws ApiException;
}
