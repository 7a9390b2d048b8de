/*
 * Looks up a SourceInfo through the callback using the params map and returns its JSON. A null
 * lookup gives 404 "Not found". A JSONException during serialisation gives internalError, after
 * printing the stack trace.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONException;

public class GetSourceInfo extends ResponseHandler {
    public GetSourceInfo(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers) {
        super(logger, configuration, callback, token, localEncryption, headers);
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("GetSourceInfo requested");
        // Not inside the try, so an exception from the callback propagates out of buildResponse.
        SourceInfo info = callback.getSourceInfo(params);
        final Response response;
        if (info == null) {
           response = textResponse(HttpStatus.NOT_FOUND, "", "Not found");
       } else {
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(info.asJson().toString(1).getBytes());
                // Unlike GetSettings, the body is only buffered and not passed through
                // wrapEncryptedInput.
                response = streamResponse(HttpStatus.OK, "application/json", bufferedStream(is));
           } catch (JSONException e) {
                e.printStackTrace();
               return internalError();
            }
       }
        return response;
   }    
}
