package com.minonia.syncdrive.android.nab.api;

/**
 * Progress of a contact synchronization started with initiateSyncNow.
 */
public interface ISyncProgressListener {
}
