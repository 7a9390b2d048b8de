/*
 * A StorageObject for a folder that holds a list of child objects, created on the first addChild.
 */
package com.minonia.mct.sdk.transfer;

import java.util.ArrayList;

public class Folder extends StorageObject {

    private ArrayList<StorageObject> children;

    public Folder(final String path) {
        super(path);
    }

    @Override
    public final String getType() {
        return "FOLDER";
    }

    public final void addChild(final StorageObject child) {
        if (children == null) {
            children = new ArrayList<StorageObject>();
        }
        children.add(child);
    }

    /**
     * Null until the first addChild; otherwise the live list, not a copy.
     */
    public final ArrayList<StorageObject> getChildren() {
        return children;
    }
}
