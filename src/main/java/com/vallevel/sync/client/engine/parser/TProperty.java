package com.vallevel.sync.client.engine.parser;

/**
 * A property of a device information content type or filter: its name and parameters.
 */
public class TProperty {

	public String Name;

	public String DataType;

	public String DisplayName;

	public int MaxSize;

	public int MaxOccur;

	public String[] ValEnums;

	public TPropParam[] PropParams;
}
