package com.minonia.thumbnails;

/**
 * Holds one thumbnail request's data in public fields, with no checks on their values.
 */
public class ThumbnailCacheManager$ThumbnailRequestTag
{
  public long timestamp;
  public String key;
  public String uri;
  public String label;
  public boolean highPriority;
}
