package com.bridato.lcc.cs.model;

import com.bridato.lcc.LCCObject;

/**
 * Share-service model "share" (namespace http://cs.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Share extends LCCObject {

	public Share() {
		this.typeName = "share";
		this.namespace = "http://cs.bridato.com/ns/1.0";
	}
}
