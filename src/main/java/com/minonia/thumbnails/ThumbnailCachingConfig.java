package com.minonia.thumbnails;

/**
 * The default thumbnail size, used when a request gives none.
 */
public class ThumbnailCachingConfig {

    private final int thumbnailWidth;
    private final int thumbnailHeight;

    public ThumbnailCachingConfig(int thumbnailWidth, int thumbnailHeight) {
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    public final int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public final int getThumbnailHeight() {
        return thumbnailHeight;
    }
}
