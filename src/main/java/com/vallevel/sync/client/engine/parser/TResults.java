package com.vallevel.sync.client.engine.parser;

public class TResults extends TCmd {

	public String cmdRef;

	public int msgRef;

	public TMetaInf metaInfo;

	public int statusCode;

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
