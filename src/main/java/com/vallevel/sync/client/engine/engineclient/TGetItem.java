package com.vallevel.sync.client.engine.engineclient;

/**
 * An item that the server asked for with a Get command, answered later with a Results command.
 */
public class TGetItem {

	/** Source reference of the Get (database name / item id). */
	public String sourceRef;

	/** Id of the message that carried the Get. */
	public int msgRef;

	/** Id of the Get command, as the Results command refers to it. */
	public String cmdRef;

	/** Local id of the item asked for. */
	public String itemId;

	public TGetItem(String sourceRef, int msgRef, int cmdId, String itemId) {
		this.sourceRef = sourceRef;
		this.msgRef = msgRef;
		this.cmdRef = Integer.toString(cmdId);
		this.itemId = itemId;
	}
}
