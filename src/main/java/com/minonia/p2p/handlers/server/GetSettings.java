/*
 * Sends the callback's Settings as encrypted JSON. A present settings object is serialised with
 * toJsonObject, indented one space per level, turned into bytes and wrapped for encryption. Null
 * settings give 204, and any exception, including a JSON failure, gives internalError.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Map;

public class GetSettings extends ResponseHandler {
    public GetSettings(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
    }

    @Override
    public final Response buildResponse() {
        Response response;
        try {
            logger.logMessage("getSettings requested");
            Settings settings = callback.getSettings();
            if (settings != null) {
                // The whole JSON is built in memory before streaming; getBytes uses the platform
                // default charset.
                ByteArrayInputStream is = new ByteArrayInputStream(settings.toJsonObject().toString(1).getBytes());
                // Encrypted through wrapEncryptedInput, then wrapped in a DataInputStream, the
                // same shape GetMessages uses.
                response = streamResponse(HttpStatus.OK, "application/json", new DataInputStream(wrapEncryptedInput(is)));
            } else {
                response = textResponse(HttpStatus.NO_CONTENT, "", "No settings available");
            }
        } catch (Exception e) {
            response = internalError();
        }
        return response;
    }    
}
