package com.minonia.thumbnails;

/**
 * Declares no members and is used only as a type.
 */
public interface ThumbnailCacheManager$OnLoadResponseListener
{
}
