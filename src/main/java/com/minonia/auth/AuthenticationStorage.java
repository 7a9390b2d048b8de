/*
 * Holds authentication state. The constructor copies the access token, context token, user id,
 * email and deactivation flag from AuthenticationPreferenceManager into fields, and getAccessToken
 * answers from that copy. Login status is instead read from preferences on every call. A bounded
 * list of expired access tokens is kept under its own lock.
 */
package com.minonia.auth;

import android.content.Context;

import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AuthenticationStorage {

    private static final String TAG = "AuthenticationStorage";

    /**
     * Captures the shortest text between the double quotes that follow NWB token=.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("NWB token=\"(.*?)\"");
    private final AuthenticationPreferenceManager preferenceManager;
    private final Log log;
    private final boolean enabled;
    private String accessToken;
    private String contextToken;
    private String userId;
    private String email;
    private boolean accountDeactivated;
    private long lastExpiredTime = 0l;
    private long lastCheckTime = 0l;
    private final ArrayList<String> expiredAccessTokens = new ArrayList<String>();
    private volatile boolean closed = false;

    /**
     * The snapshot is taken once, so later preference changes do not reach getAccessToken.
     */
    public AuthenticationStorage(final Context context, final Log log,
                                 final boolean enabled)
    {
        this.log = log;
        preferenceManager = new AuthenticationPreferenceManager(context, log);
        this.enabled = enabled;
        accessToken = preferenceManager.getAccessToken();
        contextToken = preferenceManager.getContextToken();
        userId = preferenceManager.getUserId();
        email = preferenceManager.getEmail();
        accountDeactivated = preferenceManager.isDvAccountDeactivated();
    }

    public final boolean isUserLoggedIn() {
        return preferenceManager.isUserLoggedIn();
    }

    public final String getAccessToken() {
        return accessToken;
    }

    /**
     * Adds each token once and trims from the front until at most five remain. For example, adding
     * t1 to t6 drops t1, while re-adding a listed token leaves its position unchanged.
     */
    public final void addExpiredAccessToken(final String accessToken) {
        synchronized (expiredAccessTokens) {
            if (!expiredAccessTokens.contains(accessToken)) {
                expiredAccessTokens.add(accessToken);
                log.debug(TAG, "addExpiredAccessToken: %s added", accessToken);
            } else {
                log.debug(TAG, "addExpiredAccessToken: %s is on the list already", accessToken);
            }
            while (expiredAccessTokens.size() > 5) {
                log.debug(TAG, "addExpiredAccessToken: List is too large. Removing old item: %s",
                        expiredAccessTokens.get(0));
                expiredAccessTokens.remove(0);
            }
        }
    }

}
