package com.minonia.mct.sdk.transfer.dv.operations;

/**
 * The vault refused the token (HTTP 401 or 403).
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
