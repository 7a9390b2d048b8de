package com.minonia.android.transport;

/**
 * A request failed: code is an error key ("err_conn", "err_url", ...), the cause is kept.
 */
public class TransportException extends Exception {

    private final String code;
    private final Throwable exception;

    public TransportException(String code) {
        this(code, code, null);
    }

    public TransportException(String code, String message) {
        this(code, message, null);
    }

    public TransportException(String code, String message, Throwable exception) {
        super(message, exception);
        this.code = code;
        this.exception = exception;
    }

    public final String getCode() {
        return code;
    }

    public final Throwable getException() {
        return exception;
    }
}
