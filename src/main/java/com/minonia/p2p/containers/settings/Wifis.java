/*
 * Holds an ordered list of Wi-Fi entries and converts it to and from a JSON array, one object per
 * network, keeping the order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Wifis implements Settings.Listable<Wifi> {
    List<Wifi> wifis = new ArrayList<Wifi>();

    public Wifis() {
    }

    public Wifis(final JSONArray json) throws JSONException {
        // An element that is not a JSON object makes getJSONObject throw, so the constructor fails
        // without returning a partial list.
        for (int n = 0; n < json.length(); n++) {
            wifis.add(new Wifi(json.getJSONObject(n)));
        }
    }

    public final List<Wifi> getWifiList() {
        return wifis;
    }

    /**
     * Package-private, so Settings can call it for the wifis array; outside the package, toString
     * is the way to get the JSON.
     */
    final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Wifi item: wifis) {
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
    public final List<Wifi> getItems() {
        return wifis;
    }
}
