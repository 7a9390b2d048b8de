package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.CapabilitiesMatrix;

/**
 * Result of a capabilities request; a peer without capabilities ends it with onComplete alone.
 */
public interface IGetCapabilitiesCallback extends IClientRequestCallback {
	void onCapabilities(CapabilitiesMatrix capabilities);
}
