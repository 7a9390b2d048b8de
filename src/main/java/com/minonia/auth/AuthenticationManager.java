/*
 * Contract for fetching context and access tokens; fetching the access token may throw
 * AuthModelException.
 */
package com.minonia.auth;

public interface AuthenticationManager {

    String getContextToken();
    String getAccessToken() throws AuthModelException;

}
