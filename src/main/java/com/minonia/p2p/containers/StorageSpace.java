/*
 * Holds a total and a used amount of storage, built from two longs or from a JSON object with the
 * "total" and "used" keys, and written back out under those same keys; the free amount is worked
 * out from the two on each call.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The description of the storage space
 * 
 * 
 */
public class StorageSpace implements Serializable {
    public static final String TOTAL = "total";
    public static final String USED = "used";

    private final long total;  // the total space
    private final long used;   //  how much is used

    public StorageSpace(long total, long used) {
        this.total = total;
        this.used = used;
    }

    /**
     * optLong gives 0 when a key is missing, so {"total":1000} yields total 1000 and used 0.
     */
    public StorageSpace(JSONObject json) {
        this(json.optLong(TOTAL, 0), json.optLong(USED, 0));
    }

    /**
     * Return as JSON
     *
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject asJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(TOTAL, total);
        jo.put(USED, used);
        return jo;
    }

    @Override
    @SuppressWarnings("squid:S1166")
    public String toString() {
        String result;
        try {
            result = asJson().toString();
        } catch (JSONException e) {
            result = super.toString();
        }
        return result;
    }

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }

    public long getAvailable() {
        // Nothing clamps this: total 100 with used 150 returns -50.
        return total - used;
    }
}
