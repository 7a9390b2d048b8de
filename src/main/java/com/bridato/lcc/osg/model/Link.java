package com.bridato.lcc.osg.model;


/**
 * A link of a Content (properties "rel" and "href").
 */
public class Link extends OSGObject {

	public Link() {
		this.typeName = "Link";
		this.namespace = "http://osg.bridato.com/ns/1.0";
	}
}
