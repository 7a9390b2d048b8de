package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferenceManager {

    private final Log log;

    private final Context context;

    private final PackageNameHelper packageNameHelper;

    /**
     * Store preference in context preference.
     *
     * @param key   Key value.
     * @param value value
     */
    private void putString(String key, String value) {
        // Every value goes into the private "GeneralPref" file as a string.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "GeneralPref", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously, so this call blocks the calling thread until the value is
        // saved.
        editor.commit();
    }

    /**
     * Persist the client version
     *
     * @param snc_client_version the new client version stored
     */
    public final void setClientVersion(int snc_client_version) {
        putString("snc_client_version_key",
                Integer.toString(snc_client_version));
    }

    /**
     * Persist the global version
     *
     * @param snc_global_version the new global version stored
     */
    public final void setGlobalVersion(int snc_global_version) {
        putString("snc_global_version_key",
                Integer.toString(snc_global_version));
    }

    /**
     * Persist the Auth status; the stored value is always "true".
     *
     * @param nabAuthenticationStatus not used
     */
    public final void setAuthStatus(boolean nabAuthenticationStatus) {
        // The argument is ignored, so the status can never be stored as false.
        String status = "true";
        putString("nab_auth_status_key", status);
    }

    @Inject
    public PreferenceManager(Log log, PackageNameHelper packageNameHelper, Context context) {
        this.log = log;
        this.packageNameHelper = packageNameHelper;
        this.context = context;
    }

    /**
     * Retrieve preference from context or return default value if not found
     *
     * @param key        Key value
     * @param defaultVal default value
     * @return a key value from a context
     */
    private String getString(String key, String defaultVal) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultVal);
    }

    /**
     * Return stored client version
     *
     * @return an integer
     */
    public final int getClientVersion() {
        // Defaults to "0" when the value is unset; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(getString("snc_client_version_key", "0"));
    }

    /**
     * Return stored global version
     *
     * @return an integer
     */
    public final int getGlobalVersion() {
        return Integer.parseInt(getString("snc_global_version_key", "0"));
    }

    /**
     * Stores the current application version as the client config app version.
     */
    public final void saveConfigAppVersion() {
        // Stored as the decimal string of the app version.
        putString("client_config_app_version",
                String.valueOf(packageNameHelper.getAppVersion()));
    }

}
