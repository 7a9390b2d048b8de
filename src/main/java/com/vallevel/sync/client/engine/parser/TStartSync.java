package com.vallevel.sync.client.engine.parser;

public class TStartSync {

	public int syncMode;

	public int sessionDepth;

	public TSourceTarget sourceTarget;

	public TSourceTarget targetTarget;

	public boolean noResponse;

	/**
	 * Size limits are plain ints with no range check.
	 */
	public int maxObjSize;

	public int maxMsgSize;

	public int cmdId;

	/** Number of changes that the sender announces for this sync. */
	public int numberOfChanges;

}
