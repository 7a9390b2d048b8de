/*
 * Extends TCmd with a sequence number, fixed at construction, and a more-data flag.
 */
package com.vallevel.sync.client.engine.parser;

public class TSyncCmd extends TCmd {

	public int cmdSequence;

	public boolean hasMoreFlag;

	public TSyncCmd(int cmdSequence) {
		super();
		this.cmdSequence = cmdSequence;
	}
}
