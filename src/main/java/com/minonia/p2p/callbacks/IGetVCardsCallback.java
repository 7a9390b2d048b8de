package com.minonia.p2p.callbacks;

/**
 * Result of a vCards request.
 */
public interface IGetVCardsCallback extends IClientRequestCallback {
}
