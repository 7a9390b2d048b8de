package com.vallevel.sync.client.engine.parser;

public class TResults extends TCmd {

	public String cmdRef;

	public int msgRef;

	public TMetaInf metaInfo;

	public int statusCode;

	/** Source of the item asked for by the Get that these results answer. */
	public String sourceRef;

	public boolean hasMoreData;

	public TResults(String cmdRef) {
		super();
		this.cmdRef = cmdRef;
	}

	/**
	 * This constructor leaves cmdRef null; the other one leaves noResponse at its default of
	 * false.
	 */
	public TResults() {
		super();
		this.noResponse = false;
	}
}
