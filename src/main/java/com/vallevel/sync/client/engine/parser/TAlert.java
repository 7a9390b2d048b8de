/*
 * Holds an alert's code, level, display and meta strings and items, plus source and target specs
 * that start non-null.
 */
package com.vallevel.sync.client.engine.parser;

public class TAlert {

	public int alertCode;

	public boolean requiresResponse;

	public int alertDataType;

	public String displayName;

	public String alertMetaType;

	public int alertLevel;

	public TSourceTarget sourceSpec = new TSourceTarget();

	public TSourceTarget targetSpec = new TSourceTarget();

	public TItem[] items;
}
