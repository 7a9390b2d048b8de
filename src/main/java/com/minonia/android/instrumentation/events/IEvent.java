/*
 * Read-only view of an event that CountlyImplementation sends: a name and its segment map.
 */
package com.minonia.android.instrumentation.events;

import java.util.Map;

public interface IEvent extends IConstants  {

    Map<String, String> getSegmentation();
    String getName();
}
