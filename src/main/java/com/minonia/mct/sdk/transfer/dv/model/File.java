package com.minonia.mct.sdk.transfer.dv.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A file entry of the vault: name, parent path, id, size and its links.
 */
@Root(name = "file", strict = false)
public class File {
    @Element(required = false)
    public String name;
    @Element(name = "parentPath", required = false)
    public String path;
    @Element(required = false)
    public String id;
    @Element(required = false)
    public long size;
    @ElementList(inline = true, required = false, entry = "link")
    public List<Link> links;
}
