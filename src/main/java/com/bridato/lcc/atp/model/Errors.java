package com.bridato.lcc.atp.model;

import com.bridato.lcc.LCCObject;

import java.util.Vector;

/**
 * The errors of an ATP error answer; getErrors() is the live list of Error.
 */
public class Errors extends LCCObject {

	private final Vector errors = new Vector();

	public Errors() {
		this.typeName = "errors";
	}

	public final Vector getErrors() {
		return errors;
	}
}
