/*
 * Holds the bookmark list and maps it to and from a JSON array, one object per bookmark, keeping
 * the order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Bookmarks implements Settings.Listable<Bookmark> {
    /**
     * Package-private, so classes in this package can reach the list directly as well as through
     * the two getters.
     */
    List<Bookmark> bookmarks = new ArrayList<Bookmark>();


    public Bookmarks() {

    }

    public Bookmarks(final JSONArray json) throws JSONException {
        for (int n = 0; n < json.length(); n++) {
            bookmarks.add(new Bookmark(json.getJSONObject(n)));
        }
    }

    public final List<Bookmark> getBookmarkList() {
        return bookmarks;
    }

    /**
     * Package-private, so Settings can call it when it writes the whole settings object; outside
     * the package, toString is the way to reach it.
     */
    final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Bookmark item : bookmarks) {
            json.put(item.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJsonArray().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    @Override
    public final List<Bookmark> getItems() {
        return this.bookmarks;
    }
}
