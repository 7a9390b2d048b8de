/*
 * Holds the user dictionary as an ordered list of words and converts it to and from a JSON array,
 * one object per word, keeping the order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserDictionary implements Settings.Listable<Word> {
    List<Word> words = new ArrayList<Word>();
    
    public UserDictionary() {
    }
    
    public UserDictionary(JSONArray json) throws JSONException {
        for (int n = 0; n < json.length(); n++) {
            // An element that is not a JSON object makes getJSONObject throw, and no partly filled
            // dictionary is returned.
            words.add(new Word(json.getJSONObject(n)));
        }        
    }
    
    public final List<Word> getWordList() {
        return words;
    }
    
    
    /**
     * Package-private, so Settings can call it when it writes the userdictionary array; code
     * outside the package gets the JSON only through toString.
     */
    final JSONArray toJsonArray() throws JSONException {
        JSONArray json = new JSONArray();
        for (Word item: words) {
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
    public final List<Word> getItems() {
        return this.words;
    }
}
