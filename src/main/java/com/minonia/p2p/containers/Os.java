package com.minonia.p2p.containers;

/**
 * Operating system of an application instance, as sent in the "os" header.
 */
public enum Os {
	android, ios, windows, blackberry, unknown
}
