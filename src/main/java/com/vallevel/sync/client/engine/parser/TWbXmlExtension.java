/*
 * Pairs a public id with a code page number, and SYNCMLENUM builds its static extensions from
 * these pairs.
 */
package com.vallevel.sync.client.engine.parser;

public class TWbXmlExtension {

	public int publicId;

	public int codePage;

	public TWbXmlExtension(int publicId, int codePage) {
		super();
		this.publicId = publicId;
		this.codePage = codePage;
	}
}
