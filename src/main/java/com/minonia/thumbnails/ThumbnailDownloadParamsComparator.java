package com.minonia.thumbnails;

import java.util.Comparator;

/**
 * Newest request first: the thumbnails asked for last are the ones on screen.
 */
class ThumbnailDownloadParamsComparator implements Comparator<ThumbnailDownloadParams> {

    @Override
    public int compare(ThumbnailDownloadParams a, ThumbnailDownloadParams b) {
        return Long.compare(b.timestamp, a.timestamp);
    }
}
