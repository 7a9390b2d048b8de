/*
 * Stores one bookmark's seven text fields under short fixed keys, filled either from separate
 * values or from a parsed JSON object, and reads each field back through its own getter. The
 * constructor and the getters share the same key constants, which ties writing and reading
 * together.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark extends SettingsBase {
    /**
     * Renaming any key changes the JSON for both reads and writes, so JSON written with the old
     * key would no longer be found by the getters.
     */
    static private String titleKey = "b";
    static private String urlKey = "c";
    static private String visitsKey = "d";
    static private String dateKey = "f";
    static private String createdKey = "t";
    static private String faviconKey = "u";
    static private String thumbnailKey = "v";

    /**
     * All seven values are strings, including visits and the two date fields, so no number parsing
     * happens here.
     */
    public Bookmark(String title, String url, String visits, String date, String created, String favicon,
            String thumbnail) {
        putString(titleKey, title);
        putString(urlKey, url);
        putString(visitsKey, visits);
        putString(dateKey, date);
        putString(createdKey, created);
        putString(faviconKey, favicon);
        putString(thumbnailKey, thumbnail);
    }

    public Bookmark(final JSONObject json) throws JSONException {
        super(json);
    }

    public final String getTitle() {
        return getString(titleKey);
    }

    public final String getUrl() {
        return getString(urlKey);
    }

    public final String getVisits() {
        return getString(visitsKey);
    }

    public final String getDate() {
        return getString(dateKey);
    }

    public final String getCreated() {
        return getString(createdKey);
    }

    public final String getFavicon() {
        return getString(faviconKey);
    }

    public final String getThumbnail() {
        return getString(thumbnailKey);
    }
}
