package com.minonia.mct.sdk.transfer.dv.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Reply of a file query or creation: the matching files.
 */
@Root(name = "files", strict = false)
@Namespace(reference = "http://dv.bridato.com/ns/1.0")
public class Files {
    @ElementList(inline = true, required = false, entry = "file")
    public List<File> fileList;
}
