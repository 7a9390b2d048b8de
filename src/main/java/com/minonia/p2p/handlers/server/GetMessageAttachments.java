/*
 * Relays the callback's message attachments as an octet-stream. A null stream is answered with 204
 * and the status description. Any exception, including one from the callback, becomes
 * internalError.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

public class GetMessageAttachments extends ResponseHandler {
    /**
     * Uses the constructor without a parameters map, so extraParams is not consulted here.
     */
    public GetMessageAttachments(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers) {
        super(logger, configuration, callback, token, localEncryption, headers);
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("getMessageAttachments requested");
        Response response = null;
        try {
            InputStream is = callback.getMessageAttachments();
            if (is == null) {
                response = textResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            } else {
                // The stream is only buffered, not wrapped for encryption as GetMessages does.
                response = streamResponse(HttpStatus.OK, "application/octet-stream", bufferedStream(is));
            }
        } catch (Exception e) {
            response = internalError();
        }
        return response;
    }    
}
