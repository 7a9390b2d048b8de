package com.minonia.mct.sdk.transfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The abstraction of a remote storage objects file and folders
 *
 */
public abstract class StorageObject {
    private final String objId;

    /**
     * @return Type of the {@link StorageObject}
     */
    public abstract String getType();

    /**
     * @return The identifier of this object
     */
    public final String getObjId() {
        return objId;
    }

    /**
     * Fill the fine-tuned content of the object to the supplied {@link JSONObject}
     * @param obj A {@link JSONObject} to store object private data
     * @throws JSONException
     */
    protected void fillJson(JSONObject obj) throws JSONException {}

    /**
     * Dumps the content of the object to an instance of {@link JSONObject}
     * @return A {@link JSONObject} instance
     * @throws JSONException
     */
    public final JSONObject toJson() throws JSONException {
        // jsonType and objId are written first; subclasses add their fields in fillJson and can
        // overwrite these keys.
        JSONObject result = new JSONObject();
        result.put("jsonType", getType());
        result.put("objId", objId);

        fillJson(result);
        return result;
    }

    /**
     * Creates the object from its JSON representation
     * @param json An instance of {@link  JSONObject}
     * @throws JSONException
     */
    public StorageObject(JSONObject json) throws JSONException {
        // Throws JSONException when objId is missing, so every serialized object must carry it.
        objId = json.getString("objId");
    }

    public StorageObject(String objId) {
        this.objId = objId;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", super.toString(), objId);
    }
}
