package com.vallevel.sync.client.engine.parser;

/**
 * SyncML Status command: the result code that one side returns for a command of the other.
 */
public class TStatus {

	public int cmdId;

	public int msgRef;

	public int cmdRef;

	/** Command the status answers (PARSERENUM.SyncCmd value, as cmdSequence numbers them). */
	public int cmd;

	public int code;

	public String sourceRef;

	public String targetRef;

	/** Id of the item that the status is about; its local and remote ids are sourceRef and targetRef. */
	public String itemId;

	/** Challenge sent by the server with a 401/407 status. */
	public TMetaInf chal;

	public TItem[] items;
}
