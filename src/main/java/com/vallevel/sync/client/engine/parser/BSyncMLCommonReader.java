package com.vallevel.sync.client.engine.parser;

import java.util.Stack;

/**
 * State shared by the WBXML event readers: the element being built ("current"), the enclosing
 * elements saved while a nested one is read ("parents"), and the innermost open tag, which
 * decides what a text event fills.
 */
public abstract class BSyncMLCommonReader {

	protected TObject current;

	protected Stack<TObject> parents = new Stack<TObject>();

	protected int currentTag;
}
