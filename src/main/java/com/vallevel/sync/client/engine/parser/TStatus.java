package com.vallevel.sync.client.engine.parser;

/**
 * SyncML Status command: the result code that one side returns for a command of the other.
 */
public class TStatus {

	public int cmdId;

	public int msgRef;

	public int cmdRef;

	/** Command the status answers (PARSERENUM.SyncCmd value). */
	public int cmd;

	/** Sync command sequence of the answered command (3 add, 4 replace, 8 delete...). */
	public int cmdType;

	public int code;

	public String sourceRef;

	public String targetRef;

	/** Local and remote ids of the item that the status is about. */
	public String itemId;

	public String localId;

	public String remoteId;

	/** Challenge sent by the server with a 401/407 status. */
	public TMetaInf chal;

	public TItem[] items;
}
