package com.minonia.storage.preferences;

import android.content.SharedPreferences;

/**
 * One preference file. Missing keys read as 0, false or null unless a default is given.
 */
public interface PreferencesEndPoint {

    SharedPreferences getPreferences();

    String getString(String key);

    String getStringOrDefault(String key, String defaultValue);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    int getIntOrDefault(String key, int defaultValue);

    boolean getBoolean(String key);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    void remove(String key);

    // Other names that callers use.
    default SharedPreferences getSharedPreferences() {
        return getPreferences();
    }

    default void put(String key, String value) {
        putString(key, value);
    }
}
