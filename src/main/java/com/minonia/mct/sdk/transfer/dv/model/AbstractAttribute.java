package com.minonia.mct.sdk.transfer.dv.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * Holds an XML element with a name attribute and text content.
 */
public abstract class AbstractAttribute {
    /**
     * Maps the element's name attribute and its text body.
     */
    @Attribute
    public String name;
    @Text
    public String value;
}
