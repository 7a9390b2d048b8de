/*
 * Keeps one process-wide static list of Runnable objects, created empty when the class loads.
 */
package com.minonia.mct.sdk.messaging.os;

import java.util.ArrayList;

public class SystemProperties {
    private static final ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();
}
