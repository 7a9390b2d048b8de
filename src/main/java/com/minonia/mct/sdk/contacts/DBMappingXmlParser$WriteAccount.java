package com.minonia.mct.sdk.contacts;

/**
 * The account (type and name) that restored contacts are written to.
 */
public class DBMappingXmlParser$WriteAccount extends DBMappingXmlParser$Account {
    public String name;
}
