package com.minonia.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Backed by the private SharedPreferences file of the given name; writes are applied at once.
 */
public class PreferencesEndPointImpl implements PreferencesEndPoint {

    private final SharedPreferences preferences;

    public PreferencesEndPointImpl(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public final SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public final String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public final String getStringOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public final int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    @Override
    public final int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public final int getIntOrDefault(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    @Override
    public final boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    @Override
    public final void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public final void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public final void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public final void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
