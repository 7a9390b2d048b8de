/*
 * Represents a transferred file as a StorageObject that also carries a byte size, stored in JSON
 * under "fileSize" next to the fields the base class writes.
 */
package com.minonia.mct.sdk.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class File extends StorageObject {

    /**
     * -1 means the size is not known; it stays so until setSize or the JSON constructor sets it.
     */
    private long size = -1L;

    public File(final String path) {
        super(path);
    }

    public File(final JSONObject json) throws JSONException {
        super(json);
        this.size = json.getLong("fileSize");
    }

    @Override
    protected void fillJson(final JSONObject json) throws JSONException {
        super.fillJson(json);
        json.put("fileSize", this.size);
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(final long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return String.format("%s: size=%d", super.toString(), size);
    }

    @Override
    public String getType() {
        return "FILE";
    }
}
