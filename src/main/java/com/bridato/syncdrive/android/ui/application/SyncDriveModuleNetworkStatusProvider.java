/*
 * Answers the transport layer's network-availability question by delegating it to the
 * WifiStatusProvider passed in.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.transport.NetworkStatusProvider;

class SyncDriveModuleNetworkStatusProvider implements NetworkStatusProvider {

    final SyncDriveModule syncDriveModule;
    final WifiStatusProvider wifiStatusProvider;

    SyncDriveModuleNetworkStatusProvider(
            SyncDriveModule syncDriveModule,
            WifiStatusProvider wifiStatusProvider) {
        this.syncDriveModule = syncDriveModule;
        this.wifiStatusProvider = wifiStatusProvider;
    }

    @Override
    public final boolean isNetworkAvailable() {
        // Availability is exactly what isActiveNetworkConnected reports; this method adds no check
        // of its own.
        return wifiStatusProvider.isActiveNetworkConnected();
    }
}
