/*
 * Declares an empty message state type with no fields or methods.
 */
package com.minonia.mct.sdk.content.extraction.messages;

public class MessageState {
}
