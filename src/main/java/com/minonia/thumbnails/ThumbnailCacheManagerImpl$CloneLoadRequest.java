package com.minonia.thumbnails;

/**
 * Request that copies an existing thumbnail from key to destKey; previewPath is set only when a
 * preview file is written.
 */
public class ThumbnailCacheManagerImpl$CloneLoadRequest extends ThumbnailCacheManagerImpl$LoadRequest {
    String sourcePath;
    String destKey;
    String previewPath;

    @Override
    protected final ThumbnailCacheManagerImpl$ThumbnailRequestMode getRequestMode() {
        return ThumbnailCacheManagerImpl$ThumbnailRequestMode.CLONE;
    }

}
