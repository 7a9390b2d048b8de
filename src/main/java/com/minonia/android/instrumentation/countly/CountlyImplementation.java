/*
 * Forwards IEvent objects to the Countly library and buffers them until the library has been
 * started. init checks and stores the configuration, starts Countly once, and then replays the
 * buffer through addEvent; until that succeeds, addEvent only queues. Both public methods
 * synchronize on this instance, and the queue is also locked on itself.
 */
package com.minonia.android.instrumentation.countly;

import com.minonia.android.instrumentation.IConfiguration;
import com.minonia.android.instrumentation.IImplementation;
import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

import ly.count.android.api.Countly;

public class CountlyImplementation implements IImplementation {

    final static String TAG = CountlyImplementation.class.getSimpleName();

    Log log;
    CountlyConfiguration configuration;
    boolean initialised;

    Deque<IEvent> pendingEvents = new ArrayDeque<IEvent>();

    @Override
    public synchronized final void init(IConfiguration configuration, Log log) {
        this.log = log;
        this.log.debug(TAG, "CountlyImplementation.initialise");

        if (!(configuration instanceof CountlyConfiguration)) {
            throw new IllegalArgumentException("only a CountlyConfiguration object can be passed");
        }

        this.configuration = (CountlyConfiguration)configuration;

        // Countly is started only on the first successful call; later calls replace the stored
        // configuration but do not pass it to Countly.
        if (!initialised) {
            try {
                Countly.sharedInstance().init(
                        this.configuration.getContext(),
                        this.configuration.getServerUrl(),
                        this.configuration.getAppKey(),
                        null,
                        null);

                Countly.sharedInstance().b();

                // Set only after both library calls return, so a throw leaves the object
                // uninitialised and later events keep queuing.
                initialised = true;

                // Runs while still holding this monitor; addEvent re-enters it and, with
                // initialised now true, records each queued event directly.
                sendPendingEvents();
            } catch (Exception e) {
                this.log.error(TAG, "CountlyImplementation.initialise", e);
            }
        }
    }

    @Override
    public synchronized final boolean addEvent(IEvent event) {
        boolean success = false;

        if (event != null) {
            log.debug(TAG, "CountlyImplementation.addEvent : " + event.toString());

            if (initialised) {
                // Once initialised, an event with a null name is logged and dropped, and the
                // method returns false.
                if (event.getName() != null) {
                    // Records one occurrence (count 1, sum 0) with the event's segment map.
                    Countly.sharedInstance().recordEvent(event.getName(), event.getSegmentation(), 1, 0);

                    success = true;
                } else {
                    log.debug(TAG, "CountlyImplementation.addEvent event parameter");
                }
            } else {
                synchronized (pendingEvents) {
                    // A push is accepted while the size is at most 512, so up to 513 events can
                    // wait; further events return false and are not kept.
                    if (pendingEvents.size() <= 512) {
                        pendingEvents.push(event);
                        success = true;
                    }
                }
            }
        } else {
            log.debug(TAG, "CountlyImplementation.addEvent invalid parameter");
        }

        return success;
    }

    private void sendPendingEvents() {
        synchronized (pendingEvents) {

            // push and pop both work at the head of the deque, so queued events are replayed
            // newest first.
            while (!pendingEvents.isEmpty()) {
                IEvent event = pendingEvents.pop();

                addEvent(event);
            }
        }
    }
}
