package com.vallevel.sync.client.engine.parser;

public class TPut {

	public int cmdId;

	public boolean hasMoreData;

	public String putType;     // SyncML 1.2 'Type' data

	public TDevInf devInfo;

	public TSourceTarget sourceTarget;

	/** * Constructor to initialize member objects. */
	public TPut() {
		// Nested objects are pre-allocated so they start non-null.
		this.devInfo = new TDevInf();
		this.sourceTarget = new TSourceTarget();
		this.hasMoreData = false;
	}
}
