/*
 * Checked exception thrown when parsed input does not have the expected layout, optionally
 * wrapping the underlying cause.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

public class FileParseException extends Exception {

    public FileParseException(String message) {
        super(message);
    }

    public FileParseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public FileParseException(Throwable throwable) {
        super(throwable);
    }
}
