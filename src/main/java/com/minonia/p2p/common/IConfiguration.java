package com.minonia.p2p.common;

import com.minonia.p2p.containers.IInstanceIdentity;

/**
 * Connection settings read by the peer-to-peer layer: transport security, instance identity,
 * the API version sent with each request and the debug flag.
 */
public interface IConfiguration {

	boolean isSecureConnection();
	IInstanceIdentity getInstanceIdentity();
	String getApiVersion();
	boolean isDebugMode();

}
