/*
 * Handles a raw-content request: it requires a "type" parameter, calls the callback's
 * getRawContent, and answers 204 with the status description. A missing type gives badRequest and
 * any exception gives internalError.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetRawContent extends ResponseHandler {
    public GetRawContent(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
    }

    @Override
    public final Response buildResponse() {
        Response response = null;
        try {
            // Only whether "type" is present is checked; its value is not passed on.
            if (extraParams.containsKey("type")) {
                // The return value is not used; the reply is 204 regardless.
                callback.getRawContent();
                response = textResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            } else {
                response = badRequest("A type must be specified as a parameter");
            }
        } catch (Exception e) {
            response = internalError();
        }
        return response;
    }    
}
