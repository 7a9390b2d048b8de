package com.bridato.lcc.mm.model;

/**
 * A named value of a message or attachment (a column of the phone's message store).
 */
public class Attribute extends MMObject {

	private String name;
	private String value;

	public Attribute() {
		this.typeName = "attribute";
	}

	public Attribute(String name, String value) {
		this();
		this.name = name;
		this.value = value;
	}

	public final String getName() { return name; }
	public final void setName(String name) { this.name = name; }
	/** setKey is the other spelling of setName. */
	public final void setKey(String key) { this.name = key; }
	public final String getValue() { return value; }
	public final void setValue(String value) { this.value = value; }
}
