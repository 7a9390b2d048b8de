package com.vallevel.sync.client.engine.engineclient;

/**
 * A command collected in batch mode: Type 1 add, 2 replace, 3 delete. VirtualId is the id that an
 * add gets before the batch is committed; RetCode is the result of the command.
 */
public class TBatchCmd {

	public int Type;

	public TSyncId SyncId;

	public String ItemId;

	public TSyncItem SyncItem;

	public String VirtualId;

	public int RetCode;

	public TBatchCmd(int type, TSyncId syncId, String itemId, TSyncItem syncItem) {
		this.Type = type;
		this.SyncId = syncId;
		this.ItemId = itemId;
		this.SyncItem = syncItem;
	}
}
