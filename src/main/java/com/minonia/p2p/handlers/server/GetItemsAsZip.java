/*
 * Streams the items named in a comma-separated "ids" parameter as one container stream. It builds
 * an ItemContainerStream over the id list and the callback, buffers it, and sends it with 200 and
 * an empty content type. A missing or empty list gets badRequest. IOException and JSONException
 * become a 500 whose body is the exception message.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.io.ItemContainerStream;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class GetItemsAsZip extends ResponseHandler {
    public GetItemsAsZip(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("GetItemsAsZip requested");
        Response response = null;
        try {
            List<String> ids = null;
            if (extraParams.containsKey("ids")) {
                String sIds = extraParams.get("ids");
                // split drops trailing empty strings, so "a,b," gives [a, b]; an empty value gives
                // [""], which is not empty and passes the check below.
                String[] aIds = sIds.split(",");
                // Arrays.asList gives a fixed-size list backed by the array.
                ids = Arrays.asList(aIds);
            }
            if (ids != null && !ids.isEmpty()) {
                ItemContainerStream icis = new ItemContainerStream(ids, callback);
                // The container is built here, so only its constructor can throw the IOException
                // or JSONException caught below; errors during later reads are not caught in this
                // method.
                response = streamResponse(HttpStatus.OK, "", bufferedStream(icis));
            } else {
                response = badRequest("ids must be specified");
            }
        } catch (IOException e) { 
            response = textResponse(HttpStatus.INTERNAL_ERROR, "", e.getMessage());
        } catch (JSONException e) {
            response = textResponse(HttpStatus.INTERNAL_ERROR, "", e.getMessage());
        }
        return response;
    }    
}
