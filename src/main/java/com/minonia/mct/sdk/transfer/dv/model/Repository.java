/*
 * Simple XML mapping of a DV repository element, declaring a default namespace and the a and dvi
 * prefixes.
 */
package com.minonia.mct.sdk.transfer.dv.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "repository")
@NamespaceList({
        @Namespace(reference = "http://dv.bridato.com/ns/1.0"),
        @Namespace(prefix = "a", reference = "http://alternate.bridato.com/ns/1.0"),
        @Namespace(prefix = "dvi", reference = "http://internal.dv.bridato.com/ns/1.0")
})
public class Repository {
    @Element(name = "name")
    public String name;

    // Optional and inline, so when no attributes are present the list is left null rather than
    // empty.
    @ElementList(inline = true, required = false, name = "clientAttribute")
    public List<ClientAttribute> clientAttributes;
}
