package com.minonia.p2p.callbacks;

/**
 * Declares no methods of its own; only onError and onComplete apply.
 */
public interface IGetStorageSpaceCallback extends IClientRequestCallback {
}
