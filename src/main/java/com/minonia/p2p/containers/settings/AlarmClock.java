/*
 * Wraps one alarm clock entry, built only from a parsed JSON object.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmClock extends SettingsBase {
    public AlarmClock(final JSONObject json) throws JSONException {
        super(json);
    }
}
