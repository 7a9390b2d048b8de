package com.minonia.containers;

import java.io.Serializable;

/**
 * The mime type and byte size of an item's content.
 */
public class ContentType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final long size;

    public ContentType(String type, long size) {
        this.type = type;
        this.size = size;
    }

    public final String getType() {
        return type;
    }

    public final long getSize() {
        return size;
    }
}
