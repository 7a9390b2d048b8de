package com.minonia.android.auth;

import org.apache.http.HttpRequest;

/**
 * Reads and writes the access token behind the Authorization header of the HTTP transport.
 */
public interface AuthenticationHelper {

    /**
     * The server refused the token: it is recorded as expired.
     */
    void saveToken(String token);

    /**
     * The token in an Authorization header value, or null.
     */
    String extractToken(String headerValue);

    String getAuthorizationHeader(HttpRequest request);

    String getToken();

    /**
     * The Authorization header value for a token.
     */
    String formatAuthorization(String token);

    String getAuthorizationHeaderName();
}
