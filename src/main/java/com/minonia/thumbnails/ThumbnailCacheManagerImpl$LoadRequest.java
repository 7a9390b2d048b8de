package com.minonia.thumbnails;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Base for all of the request
 */
public abstract class ThumbnailCacheManagerImpl$LoadRequest implements ThumbnailCacheManager.LoadRequest {

    protected String uri;

    protected String rotation;

    protected String key;

    /**
     * Width for downloading / loading
     */
    protected int width;

    /**
     * Height for downloading / loading
     */
    protected int height;

    /**
     * Target size for presenting (view)
     */
    protected int targetWidth;

    protected int targetHeight;

    protected Object tag;

    protected float quality;

    protected long timestamp = 0L;

    protected boolean ready = false;

    /**
     * If data has to be returned to requested size
     */
    protected boolean scaleToSize = true;

    protected boolean cacheable = false;

    protected HashMap<String, Object> extras = new HashMap<String, Object>();

    protected WeakReference<ThumbnailCacheManager.OnLoadResponseListener> listenerRef;

    protected boolean failed = false;

    protected boolean notifiable = true;

    protected abstract ThumbnailCacheManagerImpl$ThumbnailRequestMode getRequestMode();

    /**
     * Returns every field to its default so a pooled request carries no state into its next use.
     */
    protected void reset() {
        uri = null;
        rotation = null;
        key = null;
        width = 0;
        height = 0;
        timestamp = 0;
        tag = null;
        targetWidth = 0;
        targetHeight = 0;
        ready = false;
        scaleToSize = true;
        cacheable = false;
        extras.clear();
        failed = false;
        notifiable = true;
        quality = 0;
        listenerRef = null;
    }

    public final String getKey() {
        return key;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Equality and hash use only uri, so requests with the same uri are treated as duplicates in
     * pendingRequests. uri must be set before the request is hashed, or a NullPointerException
     * follows.
     */
    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public boolean equals(Object another) {
        return ((another instanceof ThumbnailCacheManagerImpl$LoadRequest) && uri.equals(((ThumbnailCacheManagerImpl$LoadRequest) another).uri));
    }

    public final Object getExtra(String key) {
        return extras.get(key);
    }

    /**
     * The listener is held weakly, so this returns null once the listener is collected; every use
     * checks for null.
     */
    public final ThumbnailCacheManager.OnLoadResponseListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    /**
     * Sets only the target (view) size; width and height stay as they were.
     */
    public final void setSize(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

}
