package com.minonia.mct.sdk.content.extraction.messages;

/**
 * An iterator type with no members.
 */
class MessageStateStoreImpl$1 implements MessageStateStore.MessageStateIterator {
    }
