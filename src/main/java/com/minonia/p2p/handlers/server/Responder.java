/*
 * Handler whose buildResponse always returns null rather than a Response. It is built from only
 * the logger, configuration, callback, token and encryption, with null headers.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;

public class Responder extends ResponseHandler {

    public Responder(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption) {
        // The null headers mean params-based lookups must not be used from this handler.
        super(logger, configuration, callback, token, localEncryption, null);
    }

    @Override
    public final Response buildResponse() {
        return null;
    }
}
