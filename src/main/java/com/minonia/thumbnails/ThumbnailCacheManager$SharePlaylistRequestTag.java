package com.minonia.thumbnails;

/**
 * Declares no fields or methods and is used only as a type.
 */
public class ThumbnailCacheManager$SharePlaylistRequestTag
{
}
