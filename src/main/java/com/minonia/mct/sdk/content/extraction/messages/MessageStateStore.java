/*
 * Declares a message state store interface with one nested, empty iterator interface.
 */
package com.minonia.mct.sdk.content.extraction.messages;

public interface MessageStateStore {

    interface MessageStateIterator {
    }

}
