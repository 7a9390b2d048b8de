package com.minonia.mct.sdk.messaging.android.mms;

/**
 * A message could not be sent, stored or retrieved.
 */
public class MmsException extends Exception {

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
