package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.events.Event;
import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

import java.util.HashMap;

/**
 * Passes analytics events to the back end set as delegate; without one, events are dropped.
 */
public class InstrumentationManager {

    private IImplementation delegate;

    public final synchronized void setDelegate(IImplementation delegate) {
        this.delegate = delegate;
    }

    public final synchronized void init(IConfiguration configuration, Log log) {
        if (delegate != null) {
            delegate.init(configuration, log);
        }
    }

    public final synchronized boolean sendEvent(IEvent event) {
        return delegate != null && delegate.addEvent(event);
    }

    /**
     * Sends an event that has only a name.
     */
    public final boolean sendNamedEvent(String name) {
        return sendEvent(new Event(name, new HashMap<String, String>()));
    }
}
