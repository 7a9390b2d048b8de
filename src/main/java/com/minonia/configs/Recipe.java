package com.minonia.configs;

/**
 * A named transcoding recipe for one mime type.
 */
public class Recipe {

    private final String name;
    private final String mimeType;

    public Recipe(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    public final String getName() {
        return name;
    }

    public final String getMimeType() {
        return mimeType;
    }
}
