package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The back end used when no Countly key is set: events stay on the phone with the data collection,
 * written to the log and kept until taken.
 */
public class DataCollectorImplementation implements IImplementation {

    private Log log;
    private final List<IEvent> events = new ArrayList<IEvent>();

    @Override
    public final synchronized void init(IConfiguration configuration, Log log) {
        this.log = log;
    }

    @Override
    public final synchronized boolean addEvent(IEvent event) {
        if (event == null || event.getName() == null) {
            return false;
        }
        if (log != null) {
            log.d("DataCollectorImplementation", "addEvent %s", event);
        }
        events.add(event);
        return true;
    }

    /**
     * The events recorded since the last call.
     */
    public final synchronized List<IEvent> takeEvents() {
        List<IEvent> result = new ArrayList<IEvent>(events);
        events.clear();
        return result;
    }
}
