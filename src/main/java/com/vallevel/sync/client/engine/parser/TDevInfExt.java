/*
 * Pairs one extension name with its list of values.
 */
package com.vallevel.sync.client.engine.parser;

public class TDevInfExt {

	public String extName;

	public String[] extValues;
}
