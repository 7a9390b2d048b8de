package com.minonia.thumbnails;

/**
 * One thumbnail download: the URL, the view size (width, height), the download size (maxWidth,
 * maxHeight) and when it was asked for. Two params are equal when their URLs are.
 */
class ThumbnailDownloadParams {

    final String url;
    final int width;
    final int height;
    final int maxWidth;
    final int maxHeight;
    final long timestamp;
    private ThumbnailCacheManagerImpl.CloudLoadRequest request;

    ThumbnailDownloadParams(String url, int width, int height, int maxWidth, int maxHeight, long timestamp) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.timestamp = timestamp;
    }

    final void setRequest(ThumbnailCacheManagerImpl.CloudLoadRequest request) {
        this.request = request;
    }

    final ThumbnailCacheManagerImpl.CloudLoadRequest getLoadRequest() {
        return request;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ThumbnailDownloadParams
                && (url == null ? ((ThumbnailDownloadParams) other).url == null
                        : url.equals(((ThumbnailDownloadParams) other).url));
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
