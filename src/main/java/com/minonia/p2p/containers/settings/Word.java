/*
 * Holds one user dictionary word as eight strings under short keys, built from separate values or
 * from a parsed JSON object.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Word extends SettingsBase {
    public Word(final JSONObject json) throws JSONException {
        super(json);
    }

    public Word(String ai, String cit, String ct, String dso, String f, String l, String s, String w) {
        // Each value is stored under the key spelled exactly like its parameter name.
        putString("ai", ai);
        putString("cit", cit);
        putString("ct", ct);
        putString("dso", dso);
        putString("f", f);
        putString("l", l);
        putString("s", s);
        putString("w", w);
    }
}
