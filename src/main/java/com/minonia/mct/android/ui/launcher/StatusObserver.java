package com.minonia.mct.android.ui.launcher;

/**
 * Callback interface to be implemented by classes that want to register an observer on an instance
 * of StatusUpdateReceiver.
 */
public interface StatusObserver extends StatusEvents {
    /**
     * Use this to return the component name of this observer class, used for logging.
     *
     * @return the component name associated with this observer class.
     */
    public String getObserverName();

    /**
     * Registered status observers must implement this to handle incoming status events.
     *
     * @param aEventId            The event ID of the status update.
     * @param aEventIdDescription A description of the event ID associated with this status update.
     * @param aStatusText         Text summary of the status update
     * @param aDetails            Detailed info of the status update
     */
    public void onStatusUpdate(int aEventId, String aEventIdDescription, String aStatusText, String aDetails);
}
