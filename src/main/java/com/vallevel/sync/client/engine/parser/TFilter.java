/*
 * Holds a filter's name, field, value, type, format and property list.
 */
package com.vallevel.sync.client.engine.parser;

public class TFilter {

	public String filterName;

	public String filterField;

	public String filterValue;

	public String filterType;

	public String filterFormat;

	public TProperty[] properties;
}
