package com.vallevel.sync.client.engine.parser;

/**
 * SyncML Meta information: the values are kept as the text read from or written to the message.
 */
public class TMetaInf {

	public String type;

	public String format;

	public String version;

	public String size;

	public String maxSize;

	public String maxMsgSize;

	public String maxObjSize;

	public String lastAnchor;

	public String nextAnchor;

	public String nonce;

	public String nextNonce;

	public String emi;

	public String encoding;

	public String offset;

	public String msgId;

	public String password;

	public String timestamp;

	public boolean markedFinal;

	public boolean fieldLevel;
}
