/*
 * Holds an ordered list of email entries and converts it to and from a JSON array, one object per
 * entry.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Emails implements Settings.Listable<Email> {
    private List<Email> emails = new ArrayList<Email>();

    public Emails() {
    }

    public Emails(JSONArray json) throws JSONException {
        for (int n = 0; n < json.length(); n++) {
            // An element that is not a JSON object makes getJSONObject throw, and the whole
            // constructor fails.
            emails.add(new Email(json.getJSONObject(n)));
        }
    }

    public final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Email item : emails) {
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
    public final List<Email> getItems() {
        // Returns the live list, so edits made by callers are written out by toJsonArray.
        return emails;
    }
}
