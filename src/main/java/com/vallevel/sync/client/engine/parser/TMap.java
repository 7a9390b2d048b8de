/*
 * Groups map items under one source and target, with an item count.
 */
package com.vallevel.sync.client.engine.parser;

public class TMap {

	public TSourceTarget sourceTarget;

	public TSourceTarget targetTarget;

	public int itemCount;

	public TMapItem[] mapItems; // Map items
}
