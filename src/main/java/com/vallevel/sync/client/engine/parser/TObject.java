package com.vallevel.sync.client.engine.parser;

import java.util.ArrayList;

/**
 * An element being built by the reader: the command object, the tag that opened it and the
 * children (items, map items) collected before its closing tag.
 */
public class TObject {

	public Object value;

	public int tag;

	public ArrayList<Object> values = new ArrayList<Object>();

	public TObject(Object value, int tag) {
		this.value = value;
		this.tag = tag;
	}
}
