/*
 * Pairs a source with a target. The constructor creates both empty, so neither field starts out
 * null.
 */
package com.vallevel.sync.client.engine.parser;

public class TMapItem {

	public TSourceTarget sourceTarget;

	public TSourceTarget targetTarget;

	public TMapItem() {
		this.sourceTarget = new TSourceTarget();
		this.targetTarget = new TSourceTarget();
	}
}
