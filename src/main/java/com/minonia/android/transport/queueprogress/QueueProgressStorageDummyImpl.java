/*
 * Implements QueueProgressStorage with no members, so it holds no state.
 */
package com.minonia.android.transport.queueprogress;

public class QueueProgressStorageDummyImpl implements QueueProgressStorage {

}
