/*
 * Logs the request, calls the callback's getRawStream and, whatever that returns, answers 204 with
 * the text "Not found".
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetVCards extends ResponseHandler {

    public GetVCards(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers) {
        // Passes null for the parameters map, so this handler must not read extraParams.
        super(logger, configuration, callback, token, localEncryption, headers, null);
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("getVCards requested");
        // The result is not used and nothing here catches an exception from this call.
        callback.getRawStream();
        return textResponse(HttpStatus.NO_CONTENT, "", "Not found");
    }    
}
