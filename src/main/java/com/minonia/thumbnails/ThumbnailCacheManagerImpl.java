/*
 * Runs thumbnail and small-value requests on worker tasks. ProcessRequestTask first waits until no
 * equal request (same uri) is in the shared pendingRequests set, then adds its own request and
 * dispatches on the request mode. Gallery modes take a bitmap from bitmapCache, or decode it
 * locally, or hand it to the download manager. VALUE mode saves, reads or removes strings in
 * fileIndexer. CLONE copies a cached bitmap under a new key and may write a JPEG preview file.
 * Decoding borrows 16 KiB buffers from a shared pool. Results reach listeners that requests hold
 * only weakly, and ThumbnailSwapThread separately drains swapQueue into bitmapCache.preload.
 */
package com.minonia.thumbnails;

import android.content.res.Resources;

import com.minonia.android.transport.NetworkStatusProvider;

import com.minonia.util.Log;

import java.util.Set;
import java.util.Stack;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import com.minonia.containers.builders.ThumbnailLinkBuilder;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Main implementation of thumbnail loading service
 *
 */
public class ThumbnailCacheManagerImpl implements ThumbnailCacheManager {

    /**
     * Static, so every instance shares it; it hashes uri strings into cache and index keys, both
     * for image value lookups and for the paths the swap thread preloads.
     */
    static FileContentMapper pathMapper;

    /**
     * Static prefix that is joined directly to a clone's destKey and extension with no separator
     * added, so preview files land inside this directory only if the value ends with a path
     * separator.
     */
    static String cacheDirectory;

    /**
     * Only the swap thread's loop reads this; that thread sees it only after it wakes from
     * swapQueue.wait().
     */
    boolean closed;

    Log log;

    BitmapCache bitmapCache;

    FileIndexer fileIndexer;

    ThumbnailDownloadManager downloadManager;

    LocalThumbnailsFactory localFactory;

    /**
     * Holds reusable decode buffers. Callers get one through acquireBuffer and give it back with
     * release once the decode call returns.
     */
    ObjectPoolFactory<byte[]> bufferPool;

    NetworkStatusProvider networkStatus;

    /**
     * Checked with the download URL and the number 400 before a cloud download; a hit fails the
     * request at once.
     */
    ThumbnailRetryHash retryHash;

    /**
     * Requests now being processed, compared by uri, so two requests for the same uri never run at
     * once. The set is also the monitor that waiting tasks block on.
     */
    Set<ThumbnailCacheManagerImpl.LoadRequest> pendingRequests;

    /**
     * A stack, so the most recently pushed path is preloaded first; it is also the monitor the
     * swap thread waits on when empty.
     */
    Stack<String> swapQueue;

    /**
     * Bounding box for clone previews; a source image that fits inside it in either orientation
     * gets no preview file.
     */
    int previewWidth;
    int previewHeight;

    Resources resources;

    /**
     * Reads source image dimensions and decodes preview-sized bitmaps during cloning.
     */
    PictureHelper pictureHelper;

    /**
     * Takes a buffer from the pool under its lock, or allocates a new 16 * 1024 = 16384-byte array
     * when the pool returns null; the caller owns it until it calls bufferPool.release.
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
     * Returns the text after the last '.', or "" when the path is null or has no dot; e.g.
     * "a/b.photo.png" gives "png" and "name." gives "".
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

    /*package*/
    static class ProcessRequestTask implements Callable {
        ThumbnailCacheManagerImpl.LoadRequest request;
        ThumbnailCacheManagerImpl owner;

        @Override
        public Object call() throws Exception {
            return processRequest();
        }

        /**
         * Serialises on uri, runs the mode's handler, and in every case removes the request and
         * wakes waiters in the finally block. Exceptions from handlers become onLoadFailed for
         * listeners that are still reachable.
         */
        private ThumbnailCacheManagerImpl.LoadRequest processRequest() {
            // A while rather than an if, because notifyAll wakes every waiter and another task may
            // add an equal request before this one re-checks.
            synchronized (owner.pendingRequests) {
                while (owner.pendingRequests.contains(request)) {
                    try {
                        owner.pendingRequests.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait abandons the request. CloudLoadRequest.recycle pools
                        // it only if it is not marked failed, and the request is returned
                        // unprocessed.
                        owner.pendingRequests.remove(request);
                        if (request instanceof ThumbnailCacheManagerImpl.CloudLoadRequest)
                            ThumbnailCacheManagerImpl.CloudLoadRequest.recycle((ThumbnailCacheManagerImpl.CloudLoadRequest) request);
                        owner.log.debug("ThumbnailCacheManagerImpl", "interrupted: %s", e);
                        return request;
                    }
                }
                // Adding inside the same synchronized block as the check keeps a second task with
                // the same uri from slipping in between.
                owner.pendingRequests.add(request);
            }
            try {
                // loadFromSource returns null after a finished cache or local load, and returns
                // the request only on a cloud cache miss. Returning at that point still runs the
                // finally block, where the second remove is a no-op and releaseCloudRequest finds
                // failed already cleared.
                ThumbnailCacheManagerImpl.ThumbnailRequestMode mode = request.getRequestMode();
                if (mode == ThumbnailCacheManagerImpl.ThumbnailRequestMode.CLOUD_GALLERY || mode == ThumbnailCacheManagerImpl.ThumbnailRequestMode.LOCAL_GALLERY) {
                    ThumbnailCacheManagerImpl.LoadRequest result = loadFromSource();
                    if (result != null) {
                        return result;
                    }
                }
                // SAVE stores value under the caller's key as given. A GET for an IMAGE builds a
                // hashed key from a prefix and identifier, while a GET for a STRING uses key
                // unchanged. REMOVE deletes the entry and leaves value null, so that request's
                // listener is reached through onLoadFailed.
                if (mode == ThumbnailCacheManagerImpl.ThumbnailRequestMode.VALUE) {
                    String value = null;
                    String tmpKey = request.key;
                    ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest = ((ThumbnailCacheManagerImpl.ValueLoadRequest) request);
                    if (((ThumbnailCacheManagerImpl.ValueLoadRequest) request).requestMode == ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE) {
                        value = ((ThumbnailCacheManagerImpl.ValueLoadRequest) request).value;
                        owner.fileIndexer.addString(tmpKey, value);
                    } else if (valueRequest.requestMode == ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET) {
                        if (valueRequest.valueType == ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE) {
                            if (valueRequest.checkType == ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.LOCAL_PATH_ONLY) {
                                // key = hash("value_index_prefix:image:" + identifier). uri,
                                // indexPrefix and key on the request are overwritten, so
                                // afterwards they describe the lookup last tried.
                                valueRequest.indexPrefix = "value_index_prefix:image:";
                                valueRequest.uri = valueRequest.indexPrefix + valueRequest.identifier;
                                valueRequest.key = ThumbnailCacheManagerImpl.pathMapper.hash(valueRequest.uri);
                                value = owner.fileIndexer.getString(valueRequest.key);
                            } else if (valueRequest.checkType == ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.PREVIEW_PATH_ONLY) {
                                valueRequest.indexPrefix = "value_index_prefix:image:preview:";
                                valueRequest.uri = valueRequest.indexPrefix + valueRequest.identifier;
                                valueRequest.key = ThumbnailCacheManagerImpl.pathMapper.hash(valueRequest.uri);
                                value = owner.fileIndexer.getString(valueRequest.key);
                            } else {
                                // preview first, local image path if the preview is missing
                                valueRequest.indexPrefix = "value_index_prefix:image:preview:";
                                valueRequest.uri = valueRequest.indexPrefix + valueRequest.identifier;
                                valueRequest.key = ThumbnailCacheManagerImpl.pathMapper.hash(valueRequest.uri);
                                value = owner.fileIndexer.getString(valueRequest.key);
                                if (value != null) {
                                    // An index entry whose file no longer exists on disk also
                                    // causes the fallback to the local image entry. The stale
                                    // preview entry is left in the index.
                                    File file = new File(value);
                                    if (!file.exists()) {
                                        valueRequest.indexPrefix = "value_index_prefix:image:";
                                        valueRequest.uri = valueRequest.indexPrefix + valueRequest.identifier;
                                        valueRequest.key = ThumbnailCacheManagerImpl.pathMapper.hash(valueRequest.uri);
                                        value = owner.fileIndexer.getString(valueRequest.key);
                                    }
                                } else {
                                    valueRequest.indexPrefix = "value_index_prefix:image:";
                                    valueRequest.uri = valueRequest.indexPrefix + valueRequest.identifier;
                                    valueRequest.key = ThumbnailCacheManagerImpl.pathMapper.hash(valueRequest.uri);
                                    value = owner.fileIndexer.getString(valueRequest.key);
                                }
                            }
                        } else {
                            // STRING values use the caller's key directly, without hashing through
                            // pathMapper.
                            value = owner.fileIndexer.getString(tmpKey);
                        }
                    } else {
                        owner.fileIndexer.removeString(tmpKey);
                    }
                    // Any non-null value, including the one just saved, goes to onLoadResponse;
                    // otherwise the listener gets onLoadFailed, or an error is logged when the
                    // weak listener is gone.
                    if (value != null && request.getListener() != null) {
                        request.getListener().onLoadResponse(request, value);
                    } else {
                        if (request.getListener() != null) {
                            request.getListener().onLoadFailed(request, new ThumbnailModelException("operation failed"));
                        } else {
                            owner.log.error("ThumbnailCacheManagerImpl", "load value, listener is null");
                        }
                    }
                } else if (mode == ThumbnailCacheManagerImpl.ThumbnailRequestMode.CLONE) {
                    // cloneThumbnail reports to the listener itself and always returns null, so
                    // nothing is returned from here.
                    cloneThumbnail();
                }

            } catch (Throwable t) {
                // failed is set only when a listener exists. That flag makes releaseCloudRequest
                // in the finally block return a failed cloud request to the pool.
                if (request.getListener() != null) {
                    request.failed = true;
                    request.getListener().onLoadFailed(request, new ThumbnailModelException("error handling request", t));
                }
                owner.log.warn("ThumbnailCacheManagerImpl", "error handling request %s, e: %s", request.uri, t);
            } finally {
                // Runs on every exit, including the early return above, so that waiters blocked on
                // the same uri are always released.
                synchronized (owner.pendingRequests) {
                    owner.pendingRequests.remove(request);
                    releaseCloudRequest();
                    owner.pendingRequests.notifyAll();
                }

            }
            return request;
        }

        /**
         * Looks up the bitmap under request.key. On a miss it rebuilds it from a
         * ThumbnailRequestTag, using the decoder path for high-priority tags and the
         * square-thumbnail path otherwise. High-priority tags with a sourcePath may also produce a
         * preview file. The bitmap is then stored under destKey, and previewPath, which may still
         * be null, goes to the listener.
         */
        private ThumbnailCacheManagerImpl.LoadRequest cloneThumbnail() throws Throwable {
            String tmpKey = request.key;
            BitmapDrawable drawable = owner.bitmapCache.loadDrawable(tmpKey, request.notifiable, request.quality);
            Bitmap bitmap = (drawable == null) ? null : drawable.getBitmap();
            ThumbnailCacheManagerImpl.CloneLoadRequest cloneRequest = (ThumbnailCacheManagerImpl.CloneLoadRequest) request;
            ThumbnailCacheManager.ThumbnailRequestTag tag = null;
            if (cloneRequest.tag instanceof ThumbnailCacheManager.ThumbnailRequestTag) {
                tag = (ThumbnailCacheManager.ThumbnailRequestTag) cloneRequest.tag;
            }
            // Without a tag there is nothing to rebuild from, so a cache miss stays null and ends
            // in onLoadFailed below.
            if (bitmap == null || bitmap.isRecycled()) {
                owner.log.debug("ThumbnailCacheManagerImpl", "can't find in cache, try to load in local.");
                if (tag != null) {
                    if (tag.highPriority) {
                        byte[] buffer = owner.acquireBuffer();
                        // Same decoder call as loadFromSource, with tag.timestamp in the mediaId
                        // position and tag.key in the rotation position.
                        bitmap = owner.localFactory.createThumbnail(Uri.parse(tag.uri), tag.timestamp, true, tag.key, buffer);
                        owner.bufferPool.release(buffer);
                    } else {
                        bitmap = owner.localFactory.createSquareThumbnail(tag.uri.toString());
                    }
                }

            }
            if (tag != null) {
                if (tag.highPriority) {
                    if (!TextUtils.isEmpty(cloneRequest.sourcePath)) {
                        String extension = ThumbnailCacheManagerImpl.getFileExtension(cloneRequest.sourcePath);
                        // The extension only names the file. The content is always written below
                        // as JPEG at quality 90; e.g. sourcePath "/x/a" gives destKey + ".jpg".
                        if (TextUtils.isEmpty(extension)) extension = "jpg";
                        String previewImage = ThumbnailCacheManagerImpl.cacheDirectory + cloneRequest.destKey + "." + extension;
                        File previewFile = new File(previewImage);
                        // An existing preview file is not rewritten, and this call does not set
                        // previewPath for it.
                        if (previewFile.exists()) {
                            owner.log.debug("ThumbnailCacheManagerImpl", "previewImage: %s already exists, ignore", previewImage);
                        } else {
                            byte[] buffer = owner.acquireBuffer();
                            // imageSize holds {width, height} of the image at tag.label, read with
                            // a pooled buffer.
                            int[] imageSize = owner.pictureHelper.readImageSize(tag.label, buffer);
                            owner.bufferPool.release(buffer);
                            // Skips images that fit the box in either orientation. With a 1280x720
                            // box, 1000x700 fits the first test, and 700x1000 fails it but fits
                            // the second (700<720, 1000<1280). 1300x700 fails both, so a preview
                            // is made.
                            if ((imageSize[0] < owner.previewWidth && imageSize[1] < owner.previewHeight) || (imageSize[0] < owner.previewHeight && imageSize[1] < owner.previewWidth)) {
                                owner.log.debug("ThumbnailCacheManagerImpl", "no need for create previewImage o{w: %d, h: %d}, v{w: %d, h: %d}", imageSize[0], imageSize[1], owner.previewWidth, owner.previewHeight);
                            } else {
                                owner.log.debug("ThumbnailCacheManagerImpl", "create previewImage: %s", previewImage);
                                Bitmap tmpbmp = owner.pictureHelper.createPicture(tag.label, owner.previewWidth, owner.previewHeight, false, false);
                                if (tmpbmp != null) {
                                    // Scales the decoded bitmap by one factor for both axes. The
                                    // larger of the long-side and short-side ratios fills the box,
                                    // and the smaller one is used if the fill would exceed 2.2
                                    // times the box in either dimension.
                                    if (tmpbmp.getWidth() != owner.previewWidth || tmpbmp.getHeight() != owner.previewHeight) {
                                        int largerKindPreview, smallerKindPreview, largerKindBitmap, smallerKindBitmap;
                                        if (owner.previewWidth > owner.previewHeight) {
                                            largerKindPreview = owner.previewWidth;
                                            smallerKindPreview = owner.previewHeight;
                                        } else {
                                            largerKindPreview = owner.previewHeight;
                                            smallerKindPreview = owner.previewWidth;
                                        }

                                        if (tmpbmp.getWidth() > tmpbmp.getHeight()) {
                                            largerKindBitmap = tmpbmp.getWidth();
                                            smallerKindBitmap = tmpbmp.getHeight();
                                        } else {
                                            largerKindBitmap = tmpbmp.getHeight();
                                            smallerKindBitmap = tmpbmp.getWidth();
                                        }
                                        float scaleL = (float) largerKindPreview / largerKindBitmap;
                                        float scaleS = (float) smallerKindPreview / smallerKindBitmap;
                                        owner.log.debug("ThumbnailCacheManagerImpl", "scaleL: %.2f, scaleS: %.2f", scaleL, scaleS);
                                        // E.g. box 1280x720 and bitmap 1000x800 give scaleL 1.28
                                        // and scaleS 0.9; max 1.28 makes 1280x1024, under
                                        // 2816x1584, so it stays. Bitmap 2000x200 gives 0.64 and
                                        // 3.6, and 3.6 would make 7200 wide, over 2816, so 0.64
                                        // gives 1280x128.
                                        float scale = Math.max(scaleL, scaleS);
                                        // Width is compared with previewWidth and height with
                                        // previewHeight regardless of which side is longer.
                                        if (tmpbmp.getWidth() * scale > owner.previewWidth * 2.2F || tmpbmp.getHeight() * scale > owner.previewHeight * 2.2F) {
                                            owner.log.debug("ThumbnailCacheManagerImpl", "return min");
                                            scale = Math.min(scaleL, scaleS);
                                        } else {
                                            owner.log.debug("ThumbnailCacheManagerImpl", "return max");
                                        }
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(scale, scale);
                                        tmpbmp = Bitmap.createBitmap(tmpbmp, 0, 0, tmpbmp.getWidth(), tmpbmp.getHeight(), matrix, true);
                                    }
                                    owner.log.debug("ThumbnailCacheManagerImpl", "image to compressed: {w: %d, h: %d}", tmpbmp.getWidth(), tmpbmp.getHeight());
                                    // If compression reports failure, previewPath stays unset and
                                    // the listener gets null for it.
                                    if (!tmpbmp.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(previewImage))) {
                                        owner.log.debug("ThumbnailCacheManagerImpl", "save preview image: %s from %s failed", previewImage, cloneRequest.sourcePath);
                                    } else {
                                        // Writes the EXIF orientation code from tag.key read as
                                        // degrees: 0→1, 90→6, 180→3, 270→8 (the standard EXIF
                                        // rotation codes). An unparsable key counts as 0, and any
                                        // other number writes no tag.
                                        ExifInterface expIf = new ExifInterface(previewImage);
                                        int orientation = 0;
                                        try {
                                            orientation = Integer.parseInt(tag.key);
                                        } catch (Exception ex) {
                                        }
                                        owner.log.debug("ThumbnailCacheManagerImpl", "saving orientation: %d", orientation);
                                        if (orientation == 0) {
                                            expIf.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                                        } else if (orientation == 90) {
                                            expIf.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                                        } else if (orientation == 180) {
                                            expIf.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
                                        } else if (orientation == 270) {
                                            expIf.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
                                        }
                                        expIf.saveAttributes();
                                        // Set only after the JPEG and its EXIF attributes were
                                        // saved; it is the value passed to onLoadResponse below.
                                        cloneRequest.previewPath = previewImage;
                                    }
                                } else {
                                    owner.log.debug("ThumbnailCacheManagerImpl", "can't create temp bitmap: %s", cloneRequest.sourcePath);
                                }
                            }
                        }
                    } else {
                        owner.log.debug("ThumbnailCacheManagerImpl", "key: %s has no local path", tmpKey);
                    }
                }
            }

            if (bitmap == null) {
                owner.log.debug("ThumbnailCacheManagerImpl", "Can't clone thumbnail");
                if (request.getListener() != null) {
                    request.getListener().onLoadFailed(request, new ThumbnailModelException("Can't clone thumbnail"));
                }
            } else {
                owner.log.debug("ThumbnailCacheManagerImpl", "clone thumbnail success!, descKey: %s", cloneRequest.destKey);
                // The clone is stored under destKey with notifiable forced to true, whatever the
                // request's own notifiable flag is.
                owner.bitmapCache.putBitmap(cloneRequest.destKey, bitmap, request.getTimestamp(), true);
                if (request.getListener() != null) {
                    request.getListener().onLoadResponse(request, cloneRequest.previewPath);
                }
            }
            return null;
        }

        /**
         * CloudLoadRequest.recycle refuses failed requests, so clearing failed first is what lets
         * a failed cloud request return to the pool. Requests that did not fail are not recycled
         * here.
         */
        private void releaseCloudRequest() {
            if (request.failed && request instanceof ThumbnailCacheManagerImpl.CloudLoadRequest) {
                request.failed = false;
                ThumbnailCacheManagerImpl.CloudLoadRequest.recycle((ThumbnailCacheManagerImpl.CloudLoadRequest) request);
            }
        }

        /**
         * Cache first. On a miss, LOCAL_GALLERY decodes and caches the bitmap, while CLOUD_GALLERY
         * either fails fast or starts a download and returns without a bitmap. A bitmap that is
         * present is then rescaled if needed and delivered as a drawable.
         */
        private ThumbnailCacheManagerImpl.LoadRequest loadFromSource() throws Throwable {
            String tmpKey = request.key;
            BitmapDrawable drawable = owner.bitmapCache.loadDrawable(tmpKey, request.notifiable, request.quality);
            Bitmap bitmap = (drawable == null) ? null : drawable.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                owner.log.debug("ThumbnailCacheManagerImpl", "not in cache, go for loading %s ", tmpKey);
                /*
                 * not in cache
                 */
                if (request.getRequestMode() == ThumbnailCacheManagerImpl.ThumbnailRequestMode.LOCAL_GALLERY) {
                    // With useDecoder the pooled buffer, mediaId and rotation go to the decoder;
                    // without it, only the uri string is used.
                    if (((ThumbnailCacheManagerImpl.LocalLoadRequest) request).useDecoder) {
                        byte[] buffer = owner.acquireBuffer();
                        bitmap = owner.localFactory.createThumbnail(Uri.parse(request.uri), ((ThumbnailCacheManagerImpl.LocalLoadRequest) request).mediaId, ((ThumbnailCacheManagerImpl.LocalLoadRequest) request).useDecoder, ((ThumbnailCacheManagerImpl.LocalLoadRequest) request).rotation, buffer);
                        owner.bufferPool.release(buffer);
                    } else {
                        bitmap = owner.localFactory.createSquareThumbnail(request.uri);
                    }
                } else if (request.getRequestMode() == ThumbnailCacheManagerImpl.ThumbnailRequestMode.CLOUD_GALLERY) {
                    String downloadUrl = ((ThumbnailCacheManagerImpl.CloudLoadRequest) request).getUrl();
                    if (downloadUrl != null && !TextUtils.isEmpty(downloadUrl)) {
                        // The URL is skipped when retryHash reports a failure for it, and also
                        // when the network is down. In both cases failed is set only if a listener
                        // exists.
                        if (owner.retryHash.hasFailed(downloadUrl, 400)) {
                            if (request.getListener() != null) {
                                request.failed = true;
                                request.getListener().onLoadFailed(request, new ThumbnailModelException("thumbnail will never be available"));
                            }
                        } else if (!owner.networkStatus.isNetworkAvailable()) {
                            if (request.getListener() != null) {
                                request.failed = true;
                                request.getListener().onLoadFailed(request, new ThumbnailModelException("not online mode, ignore thumbnail download"));
                            }
                        } else {
                            // Passes the download URL, target size, load size and timestamp, plus
                            // the request itself so the download side can reach it.
                            ThumbnailDownloadParams params = new ThumbnailDownloadParams(((ThumbnailCacheManagerImpl.CloudLoadRequest) request)
                                    .getUrl(), request.targetWidth, request.targetHeight, request.width, request.height,
                                    request.timestamp);
                            params.setRequest((ThumbnailCacheManagerImpl.CloudLoadRequest) request);
                            owner.downloadManager.download(params);
                        }
                    } else {
                        if (request.getListener() != null) {
                            request.failed = true;
                            request.getListener().onLoadFailed(request, new ThumbnailModelException("No download uri detected"));
                        }
                    }
                    // Releases the uri right away, because the cloud load finishes on the download
                    // side and later requests for the same uri should not wait for it.
                    synchronized (owner.pendingRequests) {
                        owner.pendingRequests.remove(request);
                        releaseCloudRequest();
                        owner.pendingRequests.notifyAll();
                    }
                    return request;
                }
                // A local decode that yields nothing throws, so the catch in processRequest marks the
                // request failed and tells its listener.
                if (bitmap == null) {
                    throw new RuntimeException("data can't be decoded to bitmap");
                }
                if (bitmap != null) {
                    // The cached drawable returned by putBitmap is what the listener receives
                    // unless scaling replaces it.
                    drawable = owner.bitmapCache.putBitmap(tmpKey, bitmap, request.timestamp, request.notifiable);
                }
            }
            // scaleToSize defaults to true, so a bitmap whose size differs from width and height
            // is rescaled; e.g. a cached 256x256 for a 128x128 request. Since reset leaves width
            // and height at 0, and createScaledBitmap rejects non-positive sizes, callers must set
            // them or clear scaleToSize, or processRequest reports the exception.
            if (bitmap != null && request.scaleToSize &&
                    ((bitmap.getWidth() != request.width) || (bitmap.getHeight() != request.height))) {
                bitmap = Bitmap.createScaledBitmap(bitmap, request.width, request.height, true);
                // The scaled copy gets its own RecyclingBitmapDrawable, acquired here; the cast
                // requires bitmapCache to implement BitmapRecyclar.
                drawable = new RecyclingBitmapDrawable(owner.log, owner.resources, bitmap, (BitmapRecyclar) owner.bitmapCache);
                ((RecyclingBitmapDrawable) drawable).acquire(true);
            }
            if (drawable != null && bitmap != null) {
                // A collected listener means the drawable is not delivered; only an error is
                // logged.
                if (request.getListener() == null) {
                    owner.log.error("ThumbnailCacheManagerImpl", "key: %s, listener: %s", tmpKey, request.getListener());
                } else {
                    request.getListener().onLoadResponse(request, drawable);
                }
            } else {
                owner.log.error("ThumbnailCacheManagerImpl", "key: %s, data: %s", tmpKey, bitmap);
            }
            return null;
        }
    }

    /**
     * sourcePath and destKey are inputs; previewPath is filled in by cloneThumbnail when a preview
     * file is written.
     */
    public static class CloneLoadRequest extends ThumbnailCacheManagerImpl.LoadRequest {
        String sourcePath;
        String destKey;
        String previewPath;

        @Override
        protected final ThumbnailCacheManagerImpl.ThumbnailRequestMode getRequestMode() {
            return ThumbnailCacheManagerImpl.ThumbnailRequestMode.CLONE;
        }

    }

    /**
     * Cloud mode request
     */
    public static class CloudLoadRequest extends ThumbnailCacheManagerImpl.LoadRequest implements Poolable<ThumbnailCacheManagerImpl.CloudLoadRequest> {

        /**
         * Shared by every CloudLoadRequest; recycle returns instances to it after reset.
         */
        private static ObjectPoolFactory<ThumbnailCacheManagerImpl.CloudLoadRequest> pool = new ObjectPoolFactory<ThumbnailCacheManagerImpl.CloudLoadRequest>("CLR");

        private String url;

        private ThumbnailLinkBuilder linkBuilder;

        private boolean downloading;

        private boolean skipCache;

        private boolean pending;

        private boolean retryable;

        private String lastEtag;

        @Override
        protected final ThumbnailCacheManagerImpl.ThumbnailRequestMode getRequestMode() {
            return ThumbnailCacheManagerImpl.ThumbnailRequestMode.CLOUD_GALLERY;
        }

        /**
         * A link builder, when present, takes precedence over the stored url.
         */
        public final String getUrl() {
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
            // super.reset already clears failed; doing it here as well keeps recycle's later check
            // seeing false.
            failed = false;
        }

        /**
         * Ignores null and failed requests. Others are cleared with reset and then released to the
         * pool, so callers must not use the request afterwards.
         */
        public static void recycle(ThumbnailCacheManagerImpl.CloudLoadRequest request) {
            if (request != null && !request.failed) {
                request.reset();
                pool.release(request);
            }
        }

    }

    /*package*/
    static class ImageThreadFactory
     implements ThreadFactory {
        /**
         * Numbers threads "CachingThread #0", "#1", and so on. Daemon threads do not keep the JVM
         * alive, and they run at minimum priority.
         */
        private AtomicInteger threadCount = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CachingThread #" + threadCount.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * Base for all of the request
     */
    public abstract static class LoadRequest implements ThumbnailCacheManager.LoadRequest {

        protected String uri;

        protected String rotation;

        /**
         * Cache or index key. Value GETs for images overwrite it with the hashed lookup key.
         */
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

        /**
         * Passed to the cache with loaded bitmaps and to download parameters.
         */
        protected long timestamp = 0L;

        protected boolean ready = false;

        /**
         * If data has to be returned to requested size
         */
        protected boolean scaleToSize = true;

        protected boolean cacheable = false;

        protected HashMap<String, Object> extras = new HashMap<String, Object>();

        /**
         * Weak, so a listener that nobody else holds may be collected; getListener then returns
         * null, and every delivery path checks for that.
         */
        protected WeakReference<ThumbnailCacheManager.OnLoadResponseListener> listenerRef;

        /**
         * Set when a listener was told of a failure; it controls whether cloud requests can be
         * recycled.
         */
        protected boolean failed = false;

        /**
         * Forwarded to bitmapCache on load and put.
         */
        protected boolean notifiable = true;

        protected abstract ThumbnailCacheManagerImpl.ThumbnailRequestMode getRequestMode();

        /**
         * Restores every field to its declared initial value and empties extras; subclasses call
         * it before pooling.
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

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        @Override
        public boolean equals(Object another) {
            return ((another instanceof ThumbnailCacheManagerImpl.LoadRequest) && uri.equals(((ThumbnailCacheManagerImpl.LoadRequest) another).uri));
        }

        public final Object getExtra(String key) {
            return extras.get(key);
        }

        public final ThumbnailCacheManager.OnLoadResponseListener getListener() {
            return listenerRef != null ? listenerRef.get() : null;
        }

        /**
         * Sets only the presentation size; the load size in width and height is left unchanged.
         */
        public final void setSize(int width, int height) {
            this.targetWidth = width;
            this.targetHeight = height;
        }

    }

    /**
     * Local thumbnails mode request
     */
    public static class LocalLoadRequest extends ThumbnailCacheManagerImpl.LoadRequest {

        protected boolean useDecoder;

        /**
         * Passed to the local decoder only when useDecoder is true.
         */
        long mediaId;

        @Override
        protected final ThumbnailCacheManagerImpl.ThumbnailRequestMode getRequestMode() {
            return ThumbnailCacheManagerImpl.ThumbnailRequestMode.LOCAL_GALLERY;
        }

    }

    /*package*/
    static class RequestParams {
    }

    public enum ThumbnailRequestMode {
        CLOUD_GALLERY, LOCAL_GALLERY, VALUE, CLONE
    }

    /*package*/
    static class ThumbnailSwapThread extends Thread {
        /**
         * Pops paths while the stack is non-empty and preloads each hashed key. It then waits on
         * the stack until notified, so both pushes and shutdown must notify it. Exceptions are
         * logged and the loop goes on.
         */
        ThumbnailCacheManagerImpl owner;

        @Override
        public void run() {
            while (!owner.closed) {
                try {
                    while (owner.swapQueue.size() > 0) {
                        String path = owner.swapQueue.pop();
                        owner.bitmapCache.preload(ThumbnailCacheManagerImpl.pathMapper.hash(path));
                    }
                    synchronized (owner.swapQueue) {
                        if (owner.swapQueue.size() == 0) {
                            try {
                                owner.swapQueue.wait();
                            } catch (InterruptedException e) {}
                        }
                    }
                } catch (Exception e) {
                    owner.log.error("ThumbnailCacheManagerImpl", "run.exc: %s", e.getMessage());
                }
            }
        }

    }

    /**
     * Request for loading values
     */
    public static class ValueLoadRequest extends ThumbnailCacheManagerImpl.LoadRequest {

        /**
         * identifier is used only for IMAGE GETs, and value only for SAVE. indexPrefix, uri and
         * key are rewritten during an image lookup.
         */
        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode requestMode;
        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType valueType;
        String identifier;
        String value;
        String indexPrefix;

        ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType checkType;

        @Override
        protected final ThumbnailCacheManagerImpl.ThumbnailRequestMode getRequestMode() {
            return ThumbnailCacheManagerImpl.ThumbnailRequestMode.VALUE;
        }

        /**
         * ANY tries the preview entry first and falls back to the local path entry when the
         * preview is missing or its file is gone.
         */
        public enum ImageValueCheckType {
            LOCAL_PATH_ONLY, PREVIEW_PATH_ONLY, ANY
        }

        public enum ValueRequestMode {
            SAVE, GET, REMOVE
        }

        public enum ValueType {
            IMAGE, STRING
        }
    }
}
