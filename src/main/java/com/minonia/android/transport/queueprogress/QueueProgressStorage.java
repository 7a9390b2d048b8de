/*
 * Declares the queue-progress storage type and a nested generic DataProcessor type, neither of
 * which has members.
 */
package com.minonia.android.transport.queueprogress;

public interface QueueProgressStorage {

    public static interface DataProcessor<T> {
    }
    
}
