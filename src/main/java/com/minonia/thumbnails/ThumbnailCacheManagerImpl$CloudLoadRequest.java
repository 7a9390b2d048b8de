package com.minonia.thumbnails;

import com.minonia.containers.builders.ThumbnailLinkBuilder;

/**
 * Cloud mode request
 */
public class ThumbnailCacheManagerImpl$CloudLoadRequest extends ThumbnailCacheManagerImpl$LoadRequest implements Poolable<ThumbnailCacheManagerImpl$CloudLoadRequest> {

    /**
     * Requests are reused through this pool; recycle resets them before release.
     */
    private static ObjectPoolFactory<ThumbnailCacheManagerImpl$CloudLoadRequest> pool = new ObjectPoolFactory<ThumbnailCacheManagerImpl$CloudLoadRequest>("CLR");

    private String url;

    private ThumbnailLinkBuilder linkBuilder;

    private boolean downloading;

    private boolean skipCache;

    private boolean pending;

    private boolean retryable;

    private String lastEtag;

    @Override
    protected final ThumbnailCacheManagerImpl$ThumbnailRequestMode getRequestMode() {
        return ThumbnailCacheManagerImpl$ThumbnailRequestMode.CLOUD_GALLERY;
    }

    public final String getUrl() {
        // A link builder takes precedence over the plain url.
        return (linkBuilder != null) ? linkBuilder.getThumbnailLink() : url;
    }

    public final boolean isSkipCache() {
        return skipCache;
    }

    @Override
    protected final void reset() {
        super.reset();
        url = null;
        linkBuilder = null;
        downloading = false;
        skipCache = false;
        pending = false;
        retryable = false;
        lastEtag = null;
        failed = false;
    }

    /**
     * Null and failed requests are not returned to the pool, so a failed request is never handed
     * out again while someone may still hold it.
     */
    public static void recycle(ThumbnailCacheManagerImpl$CloudLoadRequest request) {
        if (request != null && !request.failed) {
            request.reset();
            pool.release(request);
        }
    }

}
