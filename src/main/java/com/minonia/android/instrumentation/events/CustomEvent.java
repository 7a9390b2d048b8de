/*
 * An Event with a null name and null segmentation, which only subclasses and same-package code can
 * create.
 */
package com.minonia.android.instrumentation.events;

public class CustomEvent extends Event {
    protected CustomEvent() {
        super (null, null);
    }
}
