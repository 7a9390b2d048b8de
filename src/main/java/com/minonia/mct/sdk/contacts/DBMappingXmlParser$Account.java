package com.minonia.mct.sdk.contacts;

/**
 * An account type that contacts are read from.
 */
public class DBMappingXmlParser$Account {
    public String type;
}
