package com.minonia.mct.sdk.contacts;

/**
 * One property of a grouped vCard item (e.g. item1.X-ABDATE or item1.X-ABLabel): name and value.
 */
public class VcardItemGroupProperties {

    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
