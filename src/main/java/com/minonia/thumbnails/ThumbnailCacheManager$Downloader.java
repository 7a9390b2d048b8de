package com.minonia.thumbnails;

import com.minonia.containers.DescriptionItem;

import java.io.InputStream;

/**
 * Supplies the image stream and description items for a load. NetworkImageResourceLoader logs a
 * null stream and returns no bitmap.
 */
public interface ThumbnailCacheManager$Downloader
{
  public abstract InputStream openStream()
    throws ThumbnailModelException;

  public abstract DescriptionItem getDescriptionItem()
    throws Exception;

  public abstract DescriptionItem getFallbackDescriptionItem()
    throws Exception;
}
