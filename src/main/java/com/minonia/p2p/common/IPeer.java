package com.minonia.p2p.common;

/**
 * The peer that a client request talks to: its host address and HTTP port.
 */
public interface IPeer {

	String getAddress();

	int getPort();
}
