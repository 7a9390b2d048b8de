/*
 * Holds an event name and a string-to-string segment map, either as passed in or built from lcid,
 * action and type values, and renders both as text for logging.
 */
package com.minonia.android.instrumentation.events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Event implements IEvent {

    /**
     * Keeps the caller's map object itself, so later changes to it show through getSegmentation;
     * null is allowed.
     */
    public Event(final String name, final Map<String, String> segmentation) {
        mName = name;
        mSegmentation = segmentation;
    }

    private Event(final String name, final String lcid, final String action, final String type, final String value) {
        mName = name;

        mSegmentation = new HashMap<String,String>();

        putSegment(SEGMENT_LCID, lcid);
        putSegment(SEGMENT_ACTION, action);
        putSegment(SEGMENT_TYPE, type);
        putSegment(SEGMENT_VALUE, null);
    }

    public Event(final String name, final String lcid, final String action, final String type) {
        this(name, lcid, action, type, null);
    }

    final String mName;
    Map<String, String> mSegmentation;

    /**
     * Skips null or empty values, so Event(n, "en", "tap", "") stores only lcid and action.
     */
    private void putSegment(final String segment, final String value) {
        if ((value != null) && (value.length() > 0)) {
            mSegmentation.put(segment, value);
        }
    }

    @Override
    public final Map<String, String> getSegmentation() {
        return mSegmentation;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mName + " : ");

        // A null map prints as no segments; entries follow HashMap iteration order, e.g. "n :
        // [lcid : en] [action : tap] ".
        Iterator it = (mSegmentation != null ? mSegmentation : new HashMap<String, String>()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();

            sb.append("[" + pairs.getKey() + " : " + pairs.getValue() + "] ");
        }

        return sb.toString();
    }
}
