package com.minonia.thumbnails;

/**
 * Configurator for thumbnails processor that provide info for cache parameters
 */
public interface ThumbnailConfigHelper {
    /**
     * Supplies the cache limits and cache location for the thumbnail processor.
     */
    int getMaxWidth();
    int getMaxHeight();
    int getCacheSize();
    String getCachePath();
    /**
     * Name of the MediaStore.Video.Thumbnails kind field (e.g. "MINI_KIND") used for video items.
     */
    String getVideoKindFieldName();
}
