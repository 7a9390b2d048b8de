package com.minonia.auth;

public class AuthModelException extends Exception {

    public AuthModelException(String message) {
        super(message);
    }

    public AuthModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
