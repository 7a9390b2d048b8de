package com.minonia.syncdrive.android.nab.api;

/**
 * Told once when an asynchronous NAB operation ends.
 */
public interface IOperationObserver {
    void onEnd(OperationResult result);
}
