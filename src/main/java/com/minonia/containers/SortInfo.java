package com.minonia.containers;

import java.io.Serializable;

/**
 * The field and direction a list of items was sorted by.
 */
public class SortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;
    private final boolean ascending;

    public SortInfo(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public final String getField() {
        return field;
    }

    public final boolean isAscending() {
        return ascending;
    }
}
