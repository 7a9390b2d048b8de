package com.bridato.lcc.mm.model;

import com.bridato.lcc.LCCObject;

/**
 * Base of the message-store models (namespace http://mm.bridato.com/ns/1.0).
 */
public class MMObject extends LCCObject {

	public MMObject() {
		this.namespace = "http://mm.bridato.com/ns/1.0";
	}
}
