package com.minonia.mct.sdk.transfer.dv.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The user's storage quota in bytes.
 */
@Root(name = "usage", strict = false)
@Namespace(reference = "http://dv.bridato.com/ns/1.0")
public class Usage {
    @Element(name = "quota", required = false)
    public long total;
    @Element(name = "available", required = false)
    public long available;
}
