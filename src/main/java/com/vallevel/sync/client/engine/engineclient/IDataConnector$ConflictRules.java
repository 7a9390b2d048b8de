package com.vallevel.sync.client.engine.engineclient;

/**
 * Rule passed to compareAndUpdate that decides which version is kept when the client and server
 * copies differ.
 */
public enum IDataConnector$ConflictRules 
{ 
	/** The client version wins. */
	CLIENT_WIN, 
	/** The server version wins. */
	SERVER_WIN,
	/** Both versions are merged. */
	MERGE
}
