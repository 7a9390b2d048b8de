package com.minonia.thumbnails;

import android.content.res.Resources;

import com.minonia.android.transport.NetworkStatusProvider;

import com.minonia.util.Log;

import java.util.Set;
import java.util.Stack;

/**
 * Main implementation of thumbnail loading service
 *
 */
public class ThumbnailCacheManagerImpl implements ThumbnailCacheManager {

    static FileContentMapper pathMapper;

    static String cacheDirectory;

    boolean closed;

    Log log;

    BitmapCache bitmapCache;

    FileIndexer fileIndexer;

    ThumbnailDownloadManager downloadManager;

    LocalThumbnailsFactory localFactory;

    ObjectPoolFactory<byte[]> bufferPool;

    NetworkStatusProvider networkStatus;

    ThumbnailRetryHash retryHash;

    Set<ThumbnailCacheManagerImpl$LoadRequest> pendingRequests;

    Stack<String> swapQueue;

    int previewWidth;
    int previewHeight;

    Resources resources;

    PictureHelper pictureHelper;

    /**
     * Hands out a pooled scratch buffer, or a fresh 16 KB one (16 * 1024 = 16384 bytes) when the
     * pool has none; callers give it back with bufferPool.release.
     */
    final byte[] acquireBuffer() {
        synchronized (bufferPool) {
            byte[] buffer = bufferPool.acquire(log);
            if (buffer == null) {
                log.debug("ThumbnailCacheManagerImpl", "getInTempStorage, allocate new buffer");
                buffer = new byte[16 * 1024];
            }
            return buffer;
        }
    }

    /**
     * Returns the text after the last dot, or "" for null or a path with no dot; "a/b.tar.gz"
     * gives "gz" and "a/b." gives "".
     */
    public static String getFileExtension(String path) {
        String extension = "";
        if (path != null) {
            int index = path.lastIndexOf('.');
            if (index >= 0) {
                extension = path.substring(index + 1, path.length());
            }
        }
        return extension;
    }

}
