/*
 * Common base for each single settings entry, passing a parsed JSON object, or nothing, on to
 * NpValues.
 */
package com.minonia.p2p.containers.settings;

import com.minonia.p2p.containers.NpValues;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SettingsBase extends NpValues {
    public SettingsBase() {
    }

    public SettingsBase(final JSONObject json) throws JSONException {
        super(json);
    }
}
