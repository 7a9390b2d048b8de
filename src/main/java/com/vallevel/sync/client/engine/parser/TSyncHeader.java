/*
 * Holds message header data: credentials, message and response ids, session id, DTD and protocol
 * versions, source, target, response URI and a no-response flag.
 */
package com.vallevel.sync.client.engine.parser;

public class TSyncHeader {

	public TCredential credentials;

	public int maxMsgSize;

	public int msgId;

	public String sessionId;

	public String verDTD;

	public String verProto;

	public TSourceTarget sourceTarget;

	public TSourceTarget targetTarget;

	public int respMsgId;

	public String respUri;

	public boolean noResp;
}
