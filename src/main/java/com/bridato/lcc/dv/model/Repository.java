package com.bridato.lcc.dv.model;

import com.bridato.lcc.LCCObject;

/**
 * Digital-vault model "repository" (namespace http://dv.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Repository extends LCCObject {

	public Repository() {
		this.typeName = "repository";
		this.namespace = "http://dv.bridato.com/ns/1.0";
	}
}
