package com.minonia.thumbnails;

/**
 * Declares no members. Its related types are the ThumbnailCacheManager$ classes in this package.
 */
public interface ThumbnailCacheManager {
}
