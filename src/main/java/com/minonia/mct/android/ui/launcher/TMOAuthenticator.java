package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.sdk.transfer.dv.AuthenticationCallback;
import com.minonia.mct.sdk.transfer.dv.AuthenticationInfo;
import com.minonia.util.Log;

/**
 * Implementation of the {@link AuthenticationCallback} that builds the authentication info from
 * the stored credentials.
 *
 */
public class TMOAuthenticator implements AuthenticationCallback {

    private static String TAG = "TMOAuthenticator";
    private static String BASE_URL = "https://transfer-api.example/atp/";
    private static String REFRESH_TOKEN_KEY = "acknowledged_refresh_token";

    private String accessToken;
    private String localeId;

    private AuthenticationInfo authInfo = null;

    private Log log = null;

    /**
     * Credentials must be set through setCredentials before getToken is called, or the info holds
     * null values.
     */
    public TMOAuthenticator(Log aLogger) {
        log = aLogger;
    }

    public final void setCredentials(String aAccessToken, String aLocaleId) {
        accessToken = aAccessToken;
        localeId = aLocaleId;

    }

    /**
     * Builds the info once and caches it; force rebuilds it from the current credentials.
     */
    @Override
    public final AuthenticationInfo getToken(boolean force) {
        // If force is true, then re-authenticate, even if the token is already available.
        if (authInfo == null || force) {
            try {
                log.verbose(TAG, "authData.lcid: %s", localeId);
                authInfo = new AuthenticationInfo(accessToken, localeId);
            } catch (Exception e) {
                // A failed build clears the cache, so the caller gets null and the next call tries
                // again.
                authInfo = null;
            }
        }

        return authInfo;
    }
}
