package com.minonia.p2p.discovery;

/**
 * Told about each announcement heard that carries the same pairing key.
 */
public interface DiscoveryCallback {
	void onDiscovered(Identity identity);
}
