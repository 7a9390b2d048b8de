package com.bridato.lcc.dv.model;

import com.bridato.lcc.LCCObject;

/**
 * Digital-vault model "files" (namespace http://dv.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Files extends LCCObject {

	public Files() {
		this.typeName = "files";
		this.namespace = "http://dv.bridato.com/ns/1.0";
	}
}
