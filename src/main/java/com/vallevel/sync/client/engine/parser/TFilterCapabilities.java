/*
 * Holds a capability name and type, with lists of parameter and property names.
 */
package com.vallevel.sync.client.engine.parser;

public class TFilterCapabilities {

	public String capsName;

	public String capsType;

	public String[] paramNames;

	public String[] propertyNames;
}
