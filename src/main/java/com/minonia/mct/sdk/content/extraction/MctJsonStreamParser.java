/*
 * Static helpers that read Gson JsonReader streams. One reads a flat array of strings into a list,
 * and the other reads an array of objects with string values into a SettingsBase. Each helper
 * consumes its array from the opening bracket to the closing one and throws IOException on the
 * first token of an unexpected kind.
 */
package com.minonia.mct.sdk.content.extraction;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.p2p.containers.settings.SettingsBase;
import com.minonia.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class MctJsonStreamParser implements TransferConstants {

    protected Log log;

    public MctJsonStreamParser(Log log) {
        this.log = log;
    }

    /**
     * Peeks without consuming anything. When the current array or object has no more elements,
     * this returns JsonToken.NULL rather than END_ARRAY or END_OBJECT, so on its own the result
     * does not separate an exhausted container from a real null value.
     */
    static protected JsonToken readToken(JsonReader reader) throws IOException {
        if (reader.hasNext()) return reader.peek();
        else return JsonToken.NULL;
    }

    static protected java.util.List<String> readStringList(JsonReader reader) throws IOException {
        java.util.List<String> list = new ArrayList<String>();
        JsonToken token;
        reader.beginArray();
        while ((token = reader.peek()).equals(JsonToken.END_ARRAY) == false) {
            // expected STRING token
            if (token.equals(JsonToken.STRING)) {
                list.add(reader.nextString());
            }
            else {
                throw new IOException("JSON Parse Error (1)");
            }
        }
        reader.endArray();
        return list;
    }

    static protected void readSettings(JsonReader reader, SettingsBase settings) throws IOException {
        JsonToken token;
        reader.beginArray();
        while ((token = reader.peek()).equals(JsonToken.END_ARRAY) == false) {
            // expected OBJECT token
            if (token.equals(JsonToken.BEGIN_OBJECT)) {
                String name = null;
                reader.beginObject();
                // Each string value is stored under the most recently read name, so
                // {"a":"1","b":"2"} puts a=1 and b=2. A number, boolean or nested value throws
                // instead.
                while (reader.hasNext()) {
                    token = reader.peek();
                    if (token.equals(JsonToken.NAME)) {
                        name = reader.nextName();
                    }
                    else if (token.equals(JsonToken.STRING)) {
                        settings.putString(name, reader.nextString());
                    }
                    else {
                        throw new IOException("JSON Parse Error (2)");
                    }
                }
                reader.endObject();
            }
            else {
                throw new IOException("JSON Parse Error (3)");
            }
        }
        reader.endArray();
        return;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing parser instance; both fields
     * are public and start out null.
     */
    public class AttrPair {

    	public String name;
    	public String value;
    	
    	public AttrPair() {
    	}
    }	

}
