package com.minonia.mct.sdk.content.extraction.exceptions;

/**
 * The SMS provider took an insert but stored nothing: this app is not the default SMS app.
 */
public class NotDefaultSmsAppException extends MessageException {

    public NotDefaultSmsAppException() {
        super("Not the default SMS app");
    }
}
