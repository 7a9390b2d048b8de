package com.minonia.thumbnails;

/**
 * Local thumbnails mode request
 */
public class ThumbnailCacheManagerImpl$LocalLoadRequest extends ThumbnailCacheManagerImpl$LoadRequest {

    /**
     * When true, the thumbnail is built through createThumbnail with mediaId and rotation;
     * otherwise a square thumbnail is made from the uri.
     */
    protected boolean useDecoder;

    long mediaId;

    @Override
    protected final ThumbnailCacheManagerImpl$ThumbnailRequestMode getRequestMode() {
        return ThumbnailCacheManagerImpl$ThumbnailRequestMode.LOCAL_GALLERY;
    }

}
