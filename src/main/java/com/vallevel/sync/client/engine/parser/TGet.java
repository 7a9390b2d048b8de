/*
 * Holds a command id, source, parent and target URIs, an item count, items and a no-response flag.
 */
package com.vallevel.sync.client.engine.parser;

public class TGet {

	public int cmdId;

	public String sourceUri;

	public String sourceParentUri;

	public String targetUri;

	public int numberOfItems;

	public boolean noResponse;

	public TItem[] items;

}
