/*
 * Keeps an ordered list of ringtones and converts it to and from a JSON array, one object per
 * ringtone in the same order. Two getters return the same list.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Ringtones implements Settings.Listable<Ringtone> {
    List<Ringtone> ringtones = new ArrayList<Ringtone>();
    
    public Ringtones() {
        
    }
    public Ringtones(JSONArray json) throws JSONException {
        for (int n = 0; n < json.length(); n++) {
            // A non-object element makes getJSONObject throw, so the constructor fails instead of
            // returning a partial list.
            ringtones.add(new Ringtone(json.getJSONObject(n)));
        }
    }
    
    public final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Ringtone item: ringtones) {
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
    
    /**
     * Same live list as getItems; edits through either getter are seen by toJsonArray.
     */
    public final List<Ringtone> getRingtoneList() {
        return this.ringtones;
    }
    
    @Override
    public final List<Ringtone> getItems() {
        return this.ringtones;
    }
}
