package com.bridato.lcc.cs.model;

import com.bridato.lcc.LCCObject;

/**
 * Share-service model "notification" (namespace http://cs.bridato.com/ns/1.0); its fields are properties
 * set by name and sent as XML.
 */
public class Notification extends LCCObject {

	public Notification() {
		this.typeName = "notification";
		this.namespace = "http://cs.bridato.com/ns/1.0";
	}
}
