/*
 * Holds a stored file's content metadata in a form the serializer can read and write by property
 * name. Six properties can be set through typed setters or by name through setProperty, read
 * through getProperty, and described through getPropertyInfo. Names this class does not handle
 * fall through to OSGObject. "link" repeats: each set appends one element, and a get returns the
 * whole Vector.
 */
package com.bridato.lcc.osg.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Content extends OSGObject {

	/**
	 * Serialized names; "link" is singular although it maps to the links Vector.
	 */
	private static final String[] propertyNames = { "checksum", "contentToken",
			"size", "name", "contentType", "link" };

	protected String checksum;

	protected String contentToken;

	protected Long size;

	protected String name;

	protected String contentType;

	/**
	 * Starts non-null, so getLinks and getProperty("link") never return null.
	 */
	protected Vector links = new Vector();

	public Content() {
		this.typeName = "Content";
		this.namespace = "http://osg.bridato.com/ns/1.0";
	}

	public final void setChecksum(String value) {
		this.checksum = value;
	}

	public final void setContentToken(String value) {
		this.contentToken = value;
	}

	public final void setSize(Long value) {
		this.size = value;
	}

	public final void setName(String value) {
		this.name = value;
	}

	public final void setContentType(String value) {
		this.contentType = value;
	}

	public final Vector getLinks() {
		return links;
	}

	@Override
	public final void setProperty(String name, Object value) {
		if ("checksum".equals(name)) {
			this.checksum = (String) value;
		} else if ("contentToken".equals(name)) {
			this.contentToken = (String) value;
		} else if ("size".equals(name)) {
			// The value must be a Long or null; any other type throws ClassCastException.
			this.size = (Long) value;
		} else if ("name".equals(name)) {
			this.name = (String) value;
		} else if ("contentType".equals(name)) {
			this.contentType = (String) value;
		} else if ("link".equals(name)) {
			// Appends rather than replaces, so setting the same link twice stores it twice.
			links.addElement(value);
		} else
			super.setProperty(name, value);
	}

	@Override
	public final Object getProperty(String name) {
		if ("checksum".equals(name)) {
			return this.checksum;
		} else if ("contentToken".equals(name)) {
			return this.contentToken;
		} else if ("size".equals(name)) {
			return this.size;
		} else if ("name".equals(name)) {
			return this.name;
		} else if ("contentType".equals(name)) {
			return this.contentType;
		} else if ("link".equals(name)) {
			return links;
		} else
			return super.getProperty(name);
	}

	@Override
	public final void getPropertyInfo(String name, PropertyInfo info) {
		info.declaringClass = "com.bridato.lcc.osg.model.Content";
		info.namespace = "http://osg.bridato.com/ns/1.0";
		if ("checksum".equals(name)) {
			info.name = "checksum";
			info.type = "java.lang.String";
			info.flags = 8;
		} else if ("contentToken".equals(name)) {
			info.name = "contentToken";
			info.type = "java.lang.String";
			info.flags = 8;
		} else if ("size".equals(name)) {
			info.name = "size";
			info.type = "java.lang.Long";
			info.flags = 8;
		} else if ("name".equals(name)) {
			info.name = "name";
			info.type = "java.lang.String";
			info.flags = 8;
		} else if ("contentType".equals(name)) {
			info.name = "contentType";
			info.type = "java.lang.String";
			info.flags = 8;
		} else if ("link".equals(name)) {
			info.name = "link";
			info.type = "java.util.Vector";
			// Tells the serializer that each element of the Vector is a Link.
			info.elementType = "com.bridato.lcc.osg.model.Link";
			info.flags = 8;
		} else {
			super.getPropertyInfo(name, info);
		}
	}

	@Override
	public final String[] getPropertyNames() {
		return propertyNames;
	}
}
