/*
 * Segment key names shared by events; IEvent extends this interface, so every event type can use
 * them unqualified.
 */
package com.minonia.android.instrumentation.events;

public interface IConstants {

    // KEYS
    public static final String SEGMENT_LCID = "lcid";
    public static final String SEGMENT_ACTION = "action";
    public static final String SEGMENT_TYPE = "type";
    public static final String SEGMENT_VALUE = "value";
}
