/*
 * Answers every raw-stream request with 204 and the body "no content" without consulting the
 * callback or parameters. The catch can only come into play if textResponse itself throws.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetRawStream extends ResponseHandler {
    public GetRawStream(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
    }

    @Override
    public final Response buildResponse() {
        Response response = null;
        try {
            response = textResponse(HttpStatus.NO_CONTENT, "", "no content");
        } catch (Exception e) {
            response = internalError();
        }
        return response;
    }
}
