package com.minonia.util;

import java.util.Arrays;
import java.util.List;

/**
 * Holds one backing collection for display through toString.
 */
public class ObjectArray<T> {

    private int[] ints;
    private long[] longs;
    private List<T> list;
    private T[] array;


    /**
     * The public constructor sets only array, so the other fields stay null.
     */
    private ObjectArray() {

    }

    public ObjectArray(T[] array) {
        this();
        this.array = array;
    }

    @Override
    public String toString() {
        // The first non-null backing field, in this order, is printed; if all are null, the result
        // is an empty string.
        return array != null ? Arrays.toString(array) :
               longs != null ? Arrays.toString(longs) :
               ints != null ? Arrays.toString(ints) :
               list != null ? Arrays.toString(list.toArray()) :
               "";
    }

}
