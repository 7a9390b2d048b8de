package com.minonia.mct.sdk.transfer.dv.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The user's repositories (dv-1.11 XML).
 */
@Root(name = "repositories", strict = false)
@Namespace(reference = "http://dv.bridato.com/ns/1.0")
public class Repositories {
    @ElementList(inline = true, required = false, entry = "repository")
    public List<Repository> repositories;
}
