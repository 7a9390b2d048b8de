package com.minonia.thumbnails;

public enum ThumbnailCacheManagerImpl$ThumbnailRequestMode {
    CLOUD_GALLERY, LOCAL_GALLERY, VALUE, CLONE
}
