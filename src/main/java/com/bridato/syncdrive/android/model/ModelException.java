package com.bridato.syncdrive.android.model;

/**
 * An error of the model layer, carrying an error code: a string key such as "err_io" or an HTTP
 * status code.
 */
public class ModelException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public ModelException(String code) {
        this(code, null, null);
    }

    public ModelException(String code, String message) {
        this(code, message, null);
    }

    public ModelException(String code, String message, Throwable cause) {
        super(message == null ? code : message, cause);
        this.code = code;
    }

    public ModelException(int statusCode) {
        this(String.valueOf(statusCode), null, null);
    }

    public ModelException(int statusCode, String message) {
        this(String.valueOf(statusCode), message, null);
    }

    public ModelException(int statusCode, String message, Throwable cause) {
        this(String.valueOf(statusCode), message, cause);
    }

    public String getCode() {
        return code;
    }
}
