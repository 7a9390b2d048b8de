package com.minonia.p2p.callbacks;

/**
 * Result of a raw content request, which the peer answers with no content.
 */
public interface IGetRawContentCallback extends IClientRequestCallback {
}
