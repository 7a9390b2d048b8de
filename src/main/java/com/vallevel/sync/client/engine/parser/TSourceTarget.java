/*
 * Holds a location URI and name, plus a filter that stays null until it is set.
 */
package com.vallevel.sync.client.engine.parser;

public class TSourceTarget {

	public String locUri;

	public String locName;

	public TFilter filter;

}
