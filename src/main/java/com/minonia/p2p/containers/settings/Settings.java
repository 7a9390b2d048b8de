/*
 * Gathers the settings groups (alarm clocks, bookmarks, ringtones, dictionary words, wallpapers,
 * applications, emails and Wi-Fi networks) into one object that reads from and writes to a single
 * JSON object, with one array per group. A group is null when it is absent, and toJsonObject
 * leaves null groups out, so reading an object and writing it back keeps just the groups whose
 * values were arrays. The key strings in the JSON constructor and in toJsonObject must match for
 * that round trip to hold. Each group class also exposes its entries through the nested Listable
 * interface.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.List;

public class Settings {
    /**
     * Null means the group was absent; an empty list means the group was present but had no
     * entries, and it is still written out as an empty array.
     */
    private AlarmClocks alarmClocks = null;
    private Bookmarks bookmarks = null;
    private Ringtones ringtones = null;
    private UserDictionary userDictionary = null;
    private WallPapers wallPapers = null;
    private Applications applications = null;
    private Emails emails = null;
    private Wifis wifis = null;


    // only the wallpapers and wifis arguments are kept
    public Settings(final AlarmClocks alarmClocks,
                    final Bookmarks bookmarks,
                    final Ringtones ringtones,
                    final UserDictionary userDictionary,
                    final WallPapers wallPapers,
                    final Applications applications,
                    final Emails emails,
                    final Wifis wifis) {
        this.wallPapers = wallPapers;
        this.wifis = wifis;
    }

    /**
     * Leaves every group null, so toJsonObject yields an empty object until setWallPapers or
     * setWifis fill a group in.
     */
    public Settings() {
    }

    public Settings(final JSONObject json) throws JSONException {
        // optJSONArray returns null when the key is missing or holds something other than an
        // array, so that group stays null instead of failing; for example,
        // {"bookmarks":[{}],"wifis":"x"} gives one bookmark and null Wi-Fi. Only an array element
        // that is not an object throws.
        JSONArray jsonArray = json.optJSONArray("alarmclocks");
        this.alarmClocks = null != jsonArray ? new AlarmClocks(jsonArray) : null;
        jsonArray = json.optJSONArray("bookmarks");
        this.bookmarks = null != jsonArray ? new Bookmarks(jsonArray) : null;
        jsonArray = json.optJSONArray("ringtones");
        this.ringtones = null != jsonArray ? new Ringtones(jsonArray) : null;
        jsonArray = json.optJSONArray("userdictionary");
        this.userDictionary = null != jsonArray ? new UserDictionary(jsonArray) : null;
        jsonArray = json.optJSONArray("wallpapers");
        this.wallPapers = null != jsonArray ? new WallPapers(jsonArray) : null;
        jsonArray = json.optJSONArray("applications");
        this.applications = null != jsonArray ? new Applications(jsonArray) : null;
        jsonArray = json.optJSONArray("emails");
        this.emails = null != jsonArray ? new Emails(jsonArray) : null;
        jsonArray = json.optJSONArray("wifis");
        this.wifis = null != jsonArray ? new Wifis(jsonArray) : null;
    }

    /**
     * Groups are put in a fixed order, but JSONObject need not keep key order, so the text output
     * may list them differently.
     */
    public final JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (null != this.alarmClocks) {
            json.put("alarmclocks", this.alarmClocks.toJsonArray());
        }
        if (null != this.bookmarks) {
            json.put("bookmarks", this.bookmarks.toJsonArray());
        }
        if (null != this.ringtones) {
            json.put("ringtones", this.ringtones.toJsonArray());
        }
        if (null != this.userDictionary) {
            json.put("userdictionary", this.userDictionary.toJsonArray());
        }
        if (null != this.wallPapers) {
            json.put("wallpapers", this.wallPapers.toJsonArray());
        }
        if (null != this.applications) {
            json.put("applications", this.applications.toJsonArray());
        }
        if (null != this.emails) {
            json.put("emails", this.emails.toJsonArray());
        }
        if (null != this.wifis) {
            json.put("wifis", this.wifis.toJsonArray());
        }
        return json;
    }

    @Override
    public String toString() {
        // If any group fails to serialize, the whole result falls back to Object's
        // class-name-and-hash form rather than a partial JSON text.
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    /**
     * Getters return the group objects themselves, or null for a group that was absent.
     */
    public final Bookmarks getBookmarks() {
        return this.bookmarks;
    }

    public final UserDictionary getUserDictionary() {
        return this.userDictionary;
    }

    public final WallPapers getWallPapers() {
        return this.wallPapers;
    }

    public final Ringtones getRingtones() {
        return this.ringtones;
    }
    public final Applications getApplications() {
        return this.applications;
    }

    public final Wifis getWifis() {
        return wifis;
    }

    /**
     * Replaces the whole group; passing null drops it from the next toJsonObject output.
     */
    public final  void setWallPapers(WallPapers wallPapers) {
        this.wallPapers = wallPapers;
    }

    public final void setWifis(Wifis wifis) {
        this.wifis = wifis;
    }

    /**
     * Common view of each group as a list of its entries; every implementation shown here returns
     * its own list, not a copy.
     */
    public interface Listable<T> {
        List<T> getItems();
    }
}
