package com.minonia.mct.sdk.transfer.dv.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One page of a folder listing: its files and sub-folders, and the total item count.
 */
@Root(name = "folder", strict = false)
@Namespace(reference = "http://dv.bridato.com/ns/1.0")
public class Folder {
    @Element(required = false)
    public String name;
    @Element(name = "parentPath", required = false)
    public String path;
    @Element(required = false)
    public long count;
    @ElementList(inline = true, required = false, entry = "file")
    public List<File> files;
    @ElementList(inline = true, required = false, entry = "folder", type = Folder.class)
    public List<Folder> folders;
}
