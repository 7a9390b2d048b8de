package com.vallevel.sync.client.engine.parser;

/**
 * A content type and version that a data store can send (Tx) or receive (Rx).
 */
public class TEncodingInf {

	public String ContentType;

	public String Version;
}
