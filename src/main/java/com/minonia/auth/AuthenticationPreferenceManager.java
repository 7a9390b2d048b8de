/*
 * Reads authentication data from two Android preference files through PreferencesEndPointImpl. The
 * access token, context token and deactivation flag come from one file, and the user id, email and
 * login status come from the other. Each getter opens a fresh endpoint for its file, reads one key
 * and returns the value, so nothing is cached here. Token reads log only whether a value is
 * present, never the value itself.
 */
package com.minonia.auth;

import android.content.Context;

import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.storage.preferences.PreferencesEndPointImpl;
import com.minonia.util.Log;

public class AuthenticationPreferenceManager {

    private static final String TAG = "AuthenticationPreferenceManager";

    private static final String TOKEN_PREFS = "ContextTokenPref";
    private static final String PREFS = "GeneralPref";

    private static final String ACCESS_TOKEN_KEY = "AccessToken";
    private static final String CONTEXT_TOKEN_KEY = "ContextToken";
    private static final String USER_ID_KEY = "UserID";
    private static final String DV_ACCOUNT_DEACTIVATED_KEY = "dv_account_deactivated";
    private static final String EMAIL_KEY = "emailkey";
    private static final String USER_LOGIN_STATUS_KEY = "user_login_status_key";

    private final Context context;
    private final Log log;

    public AuthenticationPreferenceManager(final Context context, final Log log)
    {
        this.context = context;
        this.log = log;
    }

    /**
     * Builds a new endpoint on every call, so no endpoint object is kept between reads.
     */
    private PreferencesEndPoint getPreferences(final String preferenceFileName)
    {
        return new PreferencesEndPointImpl(context, preferenceFileName);
    }

    private String readString(final String preferenceFileName, final String key)
    {
        final PreferencesEndPoint preferences = getPreferences(preferenceFileName);
        return preferences.getString(key);
    }

    private String readStringWithDefault(final String preferenceFileName,
                                         final String key,
                                         final String defaultString)
    {
        final PreferencesEndPoint preferences = getPreferences(preferenceFileName);
        return preferences.getStringOrDefault(key, defaultString);
    }

    /**
     * Whether a token is present is written to the debug log.
     */
    public final String getAccessToken()
    {
        final String accessToken = readString(TOKEN_PREFS, ACCESS_TOKEN_KEY);
        log.debug(TAG, "readAccessToken present = %b", accessToken != null);
        return accessToken;
    }

    public final String getContextToken()
    {
        final String contextToken = readString(TOKEN_PREFS, CONTEXT_TOKEN_KEY);
        log.debug(TAG, "readContextToken present = %b", contextToken != null);
        return contextToken;
    }

    public final boolean isDvAccountDeactivated()
    {
        // Read as a boolean from the token file; PreferencesEndPoint.getBoolean decides what an
        // absent key yields.
        final boolean dvAccountDeactivated = getPreferences(TOKEN_PREFS).getBoolean(DV_ACCOUNT_DEACTIVATED_KEY);
        log.debug(TAG, "readDvAccountDeactivated = %b", dvAccountDeactivated);
        return dvAccountDeactivated;
    }

    public final String getUserId()
    {
        return readString(PREFS, USER_ID_KEY);
    }

    public final String getEmail()
    {
        // Passes null as the default, so a missing email key yields null.
        return readStringWithDefault(PREFS, EMAIL_KEY, null);
    }

    public final boolean isUserLoggedIn() {
        // The flag is stored as a string. Boolean.valueOf returns true only for "true" in any
        // letter case, so a missing key (default "false"), a null value or any other text counts
        // as logged out.
        return Boolean.valueOf(readStringWithDefault(PREFS, USER_LOGIN_STATUS_KEY, "false"));
    }
}
