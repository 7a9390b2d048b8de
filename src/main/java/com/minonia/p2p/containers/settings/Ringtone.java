/*
 * Describes one ringtone or notification sound by title, type, path and size, built from separate
 * values or from a parsed JSON object.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Ringtone extends SettingsBase {

    public Ringtone(boolean notification, String title, String mime, int duration, String path, long size) {
        putBoolean("notification", notification);
        putString("title", title);
        putString("mime", mime);
        // the duration is always stored as 0
        putInt("duration", 0);
        putString("path", path);
        // Size is stored as a long, so values beyond the int range are kept exactly.
        putLong("size", size);
    }

    public Ringtone(final JSONObject json) throws JSONException {
        super(json);
    }
}
