/*
 * Returns messages of the type named by the "message-type" entry in params as encrypted JSON.
 * buildResponse checks the type, optionally validates a content-range, fetches the stream into the
 * stream field, and then respondWithStream wraps it. That field is shared state, so
 * respondWithStream is only valid after the callback result has been stored in it.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetMessages extends ResponseHandler {
    /**
     * Holds the callback's stream between buildResponse and respondWithStream; it is null until
     * one of the callback calls assigns it.
     */
    private InputStream stream = null;

    public GetMessages(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers) {
        super(logger, configuration, callback, token, localEncryption, headers);
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("getMessages requested");
        Response response;
        String messageType = params.get("message-type");
        if (messageType == null) {
            response = badRequest("A message-type must be supplied");
        } else {
            logger.logMessage("Header type is" + messageType);
            try {
                // With a range, the parsed range is used only as a validity check; the stream
                // comes from getMessagesOfType for the requested messageType.
                if (params.containsKey("content-range")) {
                    if (RangeParser.parseRange(params.get("content-range")) == null) {
                        response = textResponse(HttpStatus.RANGE_NOT_SATISFIABLE, "", HttpStatus.RANGE_NOT_SATISFIABLE.getDescription());
                   } else {
                        // Under a range, a null stream is answered with 416 instead of the 204
                        // that respondWithStream would give.
                        this.stream = callback.getMessagesOfType(messageType);
                        if (stream == null) {
                            response = textResponse(HttpStatus.RANGE_NOT_SATISFIABLE, "", HttpStatus.RANGE_NOT_SATISFIABLE.getDescription());
                        } else {
                            response = respondWithStream();
                        }
                   }
                } else {
                    this.stream = callback.getMessagesOfType(messageType);
                    response = respondWithStream();
                }
            } catch (Exception e) {
                // Exceptions are printed to standard error rather than sent to logger.
                e.printStackTrace();
                response = internalError();
           }
        }
        return response;
    }
    
    /**
     * Reads the stream field rather than a parameter, so buildResponse must assign it first; null
     * gives 204.
     */
    private Response respondWithStream() {
        Response response;
        if (this.stream == null) {
            response = textResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
       } else {
            // The stream goes through wrapEncryptedInput before the DataInputStream wrapper, so
            // the body is whatever that wrapping produces.
            response = streamResponse(HttpStatus.OK, "application/json", new DataInputStream(wrapEncryptedInput(this.stream)));
       }
        return response;
   }
}
