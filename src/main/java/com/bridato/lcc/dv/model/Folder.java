package com.bridato.lcc.dv.model;

import com.bridato.lcc.LCCObject;

/**
 * Digital-vault model "folder" (namespace http://dv.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Folder extends LCCObject {

	public Folder() {
		this.typeName = "folder";
		this.namespace = "http://dv.bridato.com/ns/1.0";
	}
}
