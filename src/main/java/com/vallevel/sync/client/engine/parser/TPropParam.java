/*
 * Holds a parameter name and type, with either a single value or a list of values.
 */
package com.vallevel.sync.client.engine.parser;

public class TPropParam {

	public String name;

	public String value;

	public String type;

	public String[] values;
}
