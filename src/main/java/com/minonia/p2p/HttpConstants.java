package com.minonia.p2p;

/**
 * What a client sends about itself in the "client-identifier" and "user-agent" request headers;
 * null leaves the header out.
 */
public interface HttpConstants {

	String getClientIdentifier();

	String getUserAgent();
}
