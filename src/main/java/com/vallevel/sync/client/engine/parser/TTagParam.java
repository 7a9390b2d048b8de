/*
 * Pairs a tag id with the byte token that SYNCMLENUM.TagTable matches it against.
 */
package com.vallevel.sync.client.engine.parser;

public class TTagParam {

	public int tagId;

	public byte token;

	public TTagParam(int tagId, byte token) {
		super();
		this.tagId = tagId;
		this.token = token;
	}
}
