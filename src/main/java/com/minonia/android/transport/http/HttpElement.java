/*
 * Name and value pair for one extra request header; HttpRequest sends value.toString() and skips a
 * null value.
 */
package com.minonia.android.transport.http;

public class HttpElement {

    public HttpElement(String name, Object value) {
        super();
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final Object getValue() {
        return value;
    }

    private String name;

    private final Object value;
}
