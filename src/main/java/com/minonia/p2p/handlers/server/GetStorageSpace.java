/*
 * Logs the storage-space request and answers every call with internalError; neither the callback
 * nor any parameter is used.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;

import java.util.Map;

public class GetStorageSpace extends ResponseHandler {
    public GetStorageSpace(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers) {
        super(logger, configuration, callback, token, localEncryption, headers);
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("getStorageSpace requested");
        return internalError();
    }    
}
