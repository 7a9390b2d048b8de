package com.vallevel.sync.client.engine.parser;

public class TDSMem {

	/** * Size of memory being used. */
	public int size;

	/** * Used memory. */
	public int usedSize;

	/** * Shared memory. */
	public boolean shared;
}
