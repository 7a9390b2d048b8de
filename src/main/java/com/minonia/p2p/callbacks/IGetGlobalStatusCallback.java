package com.minonia.p2p.callbacks;

/**
 * Result of a global status request.
 */
public interface IGetGlobalStatusCallback extends IClientRequestCallback {
}
