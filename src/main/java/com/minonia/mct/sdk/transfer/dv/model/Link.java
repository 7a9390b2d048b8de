package com.minonia.mct.sdk.transfer.dv.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A link of a file: rel names what it points at ("file", "content"), href the URL.
 */
@Root(name = "link", strict = false)
public class Link {
    @Attribute(required = false)
    public String rel;
    @Attribute(required = false)
    public String href;
}
