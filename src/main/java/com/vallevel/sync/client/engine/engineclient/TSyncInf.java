/*
 * Mutable record of one sync exchange: store names, timestamp, byte and item counters, plus
 * transfer progress passed along with sync events.
 */
package com.vallevel.sync.client.engine.engineclient;

public class TSyncInf {

	public int kind;
	public String remoteName;
	public String localName;
	public long timestamp;
	public long byteCount;
	public int addedCount;
	public int deletedCount;
	public int replacedCount;
	public int failedCount;
	public boolean hasMore;

	/** Progress of the item being transferred, reported with sync events. */
	public String display;
	public long size;
	public long sendedSize;
	public int itemCount;
	public int sendedItem;
	public int httpStatusCode;
	
	public TSyncInf()
	{
	}
	
	public TSyncInf(int kind)
	{
		this.kind = kind;
	}
	/**
	 * Clears exactly the fields isEmpty tests, so isEmpty returns true right afterwards; kind,
	 * hasMore, display and the progress fields keep their values.
	 */
	public final void reset() {
		remoteName = null;
		localName = null;
		timestamp = 0;
		byteCount = 0;
		addedCount = 0;
		deletedCount = 0;
		replacedCount = 0;
		failedCount = 0;
	}
	
	public final boolean isEmpty() {
		return remoteName == null && localName == null
			&& timestamp == 0 && byteCount == 0
			&& addedCount == 0 && deletedCount == 0
			&& replacedCount == 0 && failedCount == 0;
	}
}
