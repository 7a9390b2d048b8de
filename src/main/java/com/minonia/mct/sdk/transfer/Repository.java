package com.minonia.mct.sdk.transfer;

/**
 * A storage object of type "REPO".
 */
public class Repository extends StorageObject {
    /**
     * The type string written to JSON as jsonType.
     */
    @Override
    public final String getType() {
        return "REPO";
    }

    public Repository(String objId) {
        super(objId);
    }
}
