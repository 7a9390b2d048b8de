/*
 * Implements QueueProgressStorage and holds only an empty inner WhereData class.
 */
package com.minonia.android.transport.queueprogress;

public class QueueProgressStorageImpl  implements QueueProgressStorage {
    
    class WhereData {
    }

}
