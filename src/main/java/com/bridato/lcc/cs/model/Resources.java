package com.bridato.lcc.cs.model;

import com.bridato.lcc.LCCObject;

/**
 * Share-service model "resources" (namespace http://cs.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Resources extends LCCObject {

	public Resources() {
		this.typeName = "resources";
		this.namespace = "http://cs.bridato.com/ns/1.0";
	}
}
