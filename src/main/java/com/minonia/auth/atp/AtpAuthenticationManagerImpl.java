/*
 * Implements AuthenticationManager by returning an empty string for both tokens; the access-token
 * method declares no checked exception.
 */
package com.minonia.auth.atp;

import com.minonia.auth.AuthenticationManager;

public class AtpAuthenticationManagerImpl implements AuthenticationManager {

    private static final Object LOCK = new Object();

    @Override
    public final String getContextToken() {
        return "";
    }

    @Override
    public final String getAccessToken() {
        return "";
    }

}
