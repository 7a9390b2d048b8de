package com.bridato.lcc.cs.model;

import com.bridato.lcc.LCCObject;

/**
 * Share-service model "members" (namespace http://cs.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Members extends LCCObject {

	public Members() {
		this.typeName = "members";
		this.namespace = "http://cs.bridato.com/ns/1.0";
	}
}
