package com.minonia.mct.sdk.contacts;

/**
 * How many values of a contact field (by key) are written, and its date format if any.
 */
public class DBMappingXmlParser$Field {
    public int key;
    public int count;
    public String format;
}
