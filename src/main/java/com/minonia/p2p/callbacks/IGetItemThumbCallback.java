package com.minonia.p2p.callbacks;

/**
 * Result of an item thumbnail request.
 */
public interface IGetItemThumbCallback extends IClientRequestCallback {
}
