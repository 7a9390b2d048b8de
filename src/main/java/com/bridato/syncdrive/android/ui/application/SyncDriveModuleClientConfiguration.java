/*
 * Abstract ClientConfiguration base that stamps client identity headers onto each outgoing
 * request. The header values come from the Client passed in, and the Log passed in goes both to
 * the superclass and to this class's debug messages.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.transport.http.ClientConfiguration;
import com.minonia.util.Log;

import org.apache.http.client.methods.HttpRequestBase;

abstract class SyncDriveModuleClientConfiguration extends ClientConfiguration {

    final SyncDriveModule syncDriveModule;
    final Log log;
    final Client client;

    SyncDriveModuleClientConfiguration(SyncDriveModule syncDriveModule, Client client, Log log) {
        super(log);
        this.syncDriveModule = syncDriveModule;
        this.client = client;
        this.log = log;

    }

    @Override
    public final void applyHeaders(HttpRequestBase httpRequest) {
        String clientPlatform = client.getDeviceType();

        // The platform and identifier headers are added only when their value is non-null and
        // non-empty, so a request may carry either, both or neither.
        if (clientPlatform != null && !"".equals(clientPlatform)) {
            log.d("ClientConfiguration", "adding HEADER_CLIENT_PLATFORM");
            httpRequest.addHeader("X-Client-Platform", clientPlatform);
        }
        String deviceName = client.getDeviceName();
        if (deviceName != null && !"".equals(deviceName)) {
            log.d("ClientConfiguration", "adding HEADER_CLIENT_IDENTIFIER");
            httpRequest.addHeader("X-Client-Identifier", deviceName);
        }
        log.d("ClientConfiguration", "adding HEADER_UA");
        // User-Agent is added on every call, with no null or empty check on the custom value.
        httpRequest.addHeader("User-Agent", client.getCustomValue());
    }
}
