package com.minonia.thumbnails;

/**
 * Request for loading values
 */
public class ThumbnailCacheManagerImpl$ValueLoadRequest extends ThumbnailCacheManagerImpl$LoadRequest {

    /**
     * requestMode picks save, get or remove; checkType applies only when valueType is IMAGE.
     */
    ThumbnailCacheManagerImpl$ValueLoadRequest$ValueRequestMode requestMode;
    ThumbnailCacheManagerImpl$ValueLoadRequest$ValueType valueType;
    String identifier;
    String value;
    /**
     * Set during GET to the prefix actually used for the lookup.
     */
    String indexPrefix;

    ThumbnailCacheManagerImpl$ValueLoadRequest$ImageValueCheckType checkType;

    @Override
    protected final ThumbnailCacheManagerImpl$ThumbnailRequestMode getRequestMode() {
        return ThumbnailCacheManagerImpl$ThumbnailRequestMode.VALUE;
    }
}
