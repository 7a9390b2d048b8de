/*
 * Base for the client request handlers. start records the compatibility callback in the inherited
 * field and then runs the subclass's sendRequest on the calling thread, so a handler that reads
 * that field sees the value passed to start.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.handlers.BaseHandler.ICompatibilityCallback;
import com.minonia.p2p.helpers.Encryption;

abstract class CallbackRequestHandler extends BaseHandler
{

    CallbackRequestHandler(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor,
                           int connectTimeout)
    {
        super(logger, configuration, token, encryptor, peer, connectTimeout);
    }

    /**
     * Stores the compatibility callback and runs the request.
     * @param compatibilityCallback the compatibility callback to use
     */
    public void start(ICompatibilityCallback compatibilityCallback)
    {
        // Set first because sendRequest may read it, as GetDataCollection does.
        this.compatibilityCallback = compatibilityCallback;
        sendRequest();
    }

    protected abstract void sendRequest();
}
