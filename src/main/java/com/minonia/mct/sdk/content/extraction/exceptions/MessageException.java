package com.minonia.mct.sdk.content.extraction.exceptions;

/**
 * Failure reading or writing a message in one of the device message stores.
 */
public class MessageException extends Exception {

    public MessageException() {
        super();
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(Throwable cause) {
        super(cause);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
