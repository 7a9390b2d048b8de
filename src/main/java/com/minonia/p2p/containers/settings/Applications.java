/*
 * Keeps an ordered list of applications and converts it to and from a JSON array, one object per
 * application in the same order. Two getters hand out the same list.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Applications implements Settings.Listable<Application> {
    private List<Application> applications = new ArrayList<Application>();

    public Applications() {
    }

    public Applications(JSONArray json) throws JSONException {
        // The first element that is not a JSON object makes getJSONObject throw, and the
        // constructor fails instead of returning a partial list.
        for (int n = 0; n < json.length(); n++) {
            applications.add(new Application(json.getJSONObject(n)));
        }
    }

    public final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Application item : applications) {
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

    /**
     * Same live list as getItems, so edits through either getter show up in the other and in
     * toJsonArray.
     */
    public final List<Application> getApplicationList() {
        return this.applications;
    }

    @Override
    public final List<Application> getItems() {
        return this.applications;
    }
}
