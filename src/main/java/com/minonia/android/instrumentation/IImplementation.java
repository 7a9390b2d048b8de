package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

/**
 * An analytics back end.
 */
public interface IImplementation {

    void init(IConfiguration configuration, Log log);

    /**
     * Returns true when the event was taken (sent or queued).
     */
    boolean addEvent(IEvent event);
}
