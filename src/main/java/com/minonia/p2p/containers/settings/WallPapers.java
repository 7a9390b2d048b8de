/*
 * Keeps an ordered list of wallpapers and converts it to and from a JSON array, one object per
 * wallpaper in the same order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WallPapers implements Settings.Listable<Wallpaper> {
    List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
    
    public WallPapers() {
    }
    
    public WallPapers(JSONArray json) throws JSONException {
        for (int n = 0; n < json.length(); n++) {
            // A non-object element makes getJSONObject throw, so the constructor fails rather than
            // returning a partial list.
            wallpapers.add(new Wallpaper(json.getJSONObject(n)));
        }        
    }
    
    public final List<Wallpaper> getWallpaperList() {
        return wallpapers;
    }
    
    /**
     * Package-private; Settings calls it for the wallpapers array, and outside code reaches it
     * only through toString.
     */
    final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Wallpaper item: wallpapers) {
            json.put(item.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJsonArray().toString();
        } catch(JSONException e) {
            return super.toString();
        }
    }

    @Override
    public final List<Wallpaper> getItems() {
        return this.wallpapers;
    }
}
