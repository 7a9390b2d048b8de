package com.minonia.thumbnails;

public enum ThumbnailCacheManagerImpl$ValueLoadRequest$ValueType {
    IMAGE, STRING
}
