/*
 * Holds an ordered list of alarm clocks that is read from and written back to a JSON array, one
 * object per entry, with the array order kept both ways.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmClocks implements Settings.Listable<AlarmClock> {
    private List<AlarmClock> clocks = new ArrayList<AlarmClock>();

    public AlarmClocks() {
    }

    public AlarmClocks(JSONArray json) throws JSONException {
        // If any element is not a JSON object, getJSONObject throws and the constructor fails, so
        // no partly filled list is returned.
        for (int n = 0; n < json.length(); n++) {
            clocks.add(new AlarmClock(json.getJSONObject(n)));
        }
    }

    public final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (AlarmClock item : clocks) {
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
    public final List<AlarmClock> getItems() {
        // Returns the live list, not a copy, so a caller's edits change what toJsonArray writes
        // next.
        return clocks;
    }
}
