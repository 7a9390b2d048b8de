package com.minonia.thumbnails;

public enum ThumbnailCacheManagerImpl$ValueLoadRequest$ImageValueCheckType {
    LOCAL_PATH_ONLY, PREVIEW_PATH_ONLY, ANY
}
