/*
 * Request handler that shares GetItemContent's constructor and fields but replaces the response:
 * it requires an "id" parameter, calls the callback's getContent, and always answers 204 with
 * empty content type and body. A missing id gives badRequest, and any exception is logged and
 * turned into internalError.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GetItemThumb extends GetItemContent {
    public GetItemThumb(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
    }

    @Override
    public final Response buildResponse() {
        Response response;
        try {
            logger.logMessage("GetItemThumb requested");
            // Only the presence of "id" is checked; its value is neither read nor passed to
            // getContent, so an empty id also gets through.
            if(extraParams.containsKey("id"))
            {
                // The return value of getContent is not used; the 204 below is sent whether or not
                // content exists.
                callback.getContent();
                response = new Response(HttpStatus.NO_CONTENT, "", "");
            }
            else
            {
                response = badRequest("id must be specified");
            }
        } catch (Exception e) {
            logger.logException(e);
            response = internalError();
        }
        return response;
    }
}
