package com.minonia.p2p.callbacks;

/**
 * Result of an aggregated contacts request; the peer answers only errors or completion.
 */
public interface IGetAggregatedContactsCallback extends IClientRequestCallback {
}
