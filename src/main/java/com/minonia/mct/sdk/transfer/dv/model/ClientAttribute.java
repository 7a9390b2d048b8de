package com.minonia.mct.sdk.transfer.dv.model;

import org.simpleframework.xml.Root;

/**
 * A name/value attribute the client stores on a repository (e.g. creation_time).
 */
@Root(name = "clientAttribute")
public class ClientAttribute extends AbstractAttribute {
}
