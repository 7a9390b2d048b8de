package com.minonia.p2p.containers.datacollector;

/**
 * Shared constants of the data collection records; the implementers use none of their own yet.
 */
public interface IDataCollectionConstants {
}
