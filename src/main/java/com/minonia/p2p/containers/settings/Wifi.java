package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all fields of the given JSON object as they are.
 */
public class Wifi extends SettingsBase {
    public Wifi() {
    }

    public Wifi(final JSONObject json) throws JSONException {
        super(json);
    }
}
