/*
 * Abstract base for handlers that fetch content belonging to an item: it passes the connection
 * settings up to CallbackRequestHandler and keeps the item, which may be null, for subclasses to
 * use.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;

public abstract class GetItemContent extends CallbackRequestHandler
{
    protected final Item item;

    protected GetItemContent(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryption, int timeout, Item item)
    {
        super(logger, configuration, peer, token, encryption, timeout);
        this.item = item;
    }
}
