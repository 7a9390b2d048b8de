package com.minonia.thumbnails;

import com.minonia.containers.DescriptionItem;
import java.io.InputStream;

/**
 * Declares no members. Its related types are the ThumbnailCacheManager$ classes in this package.
 */
public interface ThumbnailCacheManager {

    /**
     * Supplies the image stream and description items for a load. NetworkImageResourceLoader logs a
     * null stream and returns no bitmap.
     */
    public interface Downloader
    {
      public abstract InputStream openStream()
        throws ThumbnailModelException;

      public abstract DescriptionItem getDescriptionItem()
        throws Exception;

      public abstract DescriptionItem getFallbackDescriptionItem()
        throws Exception;
    }

    /**
     * Declares no members and is used only as a type.
     */
    public interface LoadRequest
    {
    }

    /**
     * Receives what a load request found: a value request's value, a gallery request's drawable
     * (acquired, as the cache hands it out) or a clone's preview path (null when none was written);
     * or why the request failed.
     */
    public interface OnLoadResponseListener
    {
      public abstract void onLoadResponse(LoadRequest request, Object data);

      public abstract void onLoadFailed(LoadRequest request, ThumbnailModelException e);
    }

    /**
     * Declares no fields or methods and is used only as a type.
     */
    public static class SharePlaylistRequestTag
    {
    }

    /**
     * Holds one thumbnail request's data in public fields, with no checks on their values.
     */
    public static class ThumbnailRequestTag
    {
      public long timestamp;
      public String key;
      public String uri;
      public String label;
      public boolean highPriority;
    }
}
