package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.datacollector.DataCollection;

/**
 * Receives the peer's data collection records.
 */
public interface IGetDataCollectorCallback extends IClientRequestCallback {
	void onDataCollection(DataCollection dataCollection);
}
