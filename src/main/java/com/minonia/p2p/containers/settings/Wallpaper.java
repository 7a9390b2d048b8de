/*
 * Describes one wallpaper image by name, type, width, height and raw pixel bytes, built from those
 * values, from a parsed JSON object, or empty.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper extends SettingsBase {
    public Wallpaper(String name, String mime, int width, int height, byte[] pixels) {
        putInt("width", width);
        putInt("height", height);
        // Pixels go in as a byte array through putBytes, while the other four fields are ints or
        // strings.
        putBytes("pixels", pixels);
        putString("name", name);
        putString("mime", mime);
    }

    public Wallpaper(final JSONObject json) throws JSONException {
        super(json);
    }

    public Wallpaper() {
        super();
    }
}
