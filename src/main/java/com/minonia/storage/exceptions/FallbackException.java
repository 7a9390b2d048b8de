package com.minonia.storage.exceptions;

/**
 * A write to the current storage location failed; DataStorage.fallBack moves to another one.
 */
public class FallbackException extends Exception {

    public FallbackException(String message) {
        super(message);
    }

    public FallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
