package com.minonia.thumbnails;

public enum ThumbnailCacheManagerImpl$ValueLoadRequest$ValueRequestMode {
    SAVE, GET, REMOVE
}
