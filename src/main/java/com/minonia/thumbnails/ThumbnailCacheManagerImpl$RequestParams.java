package com.minonia.thumbnails;

/*package*/
class ThumbnailCacheManagerImpl$RequestParams {
}
