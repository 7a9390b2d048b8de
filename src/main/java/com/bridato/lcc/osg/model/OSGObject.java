package com.bridato.lcc.osg.model;

import com.bridato.lcc.LCCObject;

/**
 * Base of the object-storage models (namespace http://osg.bridato.com/ns/1.0).
 */
public class OSGObject extends LCCObject {
}
