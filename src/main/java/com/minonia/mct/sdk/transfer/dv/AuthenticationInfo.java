/*
 * Immutable pairing of a token and a secret; only the token has a getter, which is used to build
 * the Authorization header.
 */
package com.minonia.mct.sdk.transfer.dv;

public class AuthenticationInfo {
    private final String token;
    private final String secret;

    public AuthenticationInfo(final String token, final String secret) {
        this.token = token;
        this.secret = secret;
    }

    public final String getToken() {
        return this.token;
    }
}
