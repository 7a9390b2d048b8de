package com.bridato.serialization;

/**
 * Describes one serializable property of an LCCObject: its name, type and namespace, the class of
 * a Vector's elements, and flags.
 */
public class PropertyInfo {

	public String name;
	public String namespace;
	public String type;
	public String elementType;
	public String declaringClass;
	public int flags;
}
