/*
 * Implements the message state store with an empty nested iterator type and no members.
 */
package com.minonia.mct.sdk.content.extraction.messages;

public class MessageStateStoreImpl implements MessageStateStore {

    static class EmptyMessageStateIterator implements MessageStateStore.MessageStateIterator {
    }
}
