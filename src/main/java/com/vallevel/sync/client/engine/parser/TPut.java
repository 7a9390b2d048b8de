package com.vallevel.sync.client.engine.parser;

public class TPut {

	public int cmdId;

	public boolean hasMoreData;

	public String putType;     // SyncML 1.2 'Type' data

	public TDevInf devInf;

	public TSourceTarget sourceTarget;

	public boolean noResponse;

	/** * Constructor to initialize member objects. */
	public TPut() {
		// Nested objects are pre-allocated so they start non-null.
		this.devInf = new TDevInf();
		this.sourceTarget = new TSourceTarget();
		this.hasMoreData = false;
	}
}
