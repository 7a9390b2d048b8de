package com.minonia.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/*package*/
class ThumbnailCacheManagerImpl$1 implements Callable {
    ThumbnailCacheManagerImpl$LoadRequest request;
    ThumbnailCacheManagerImpl owner;

    @Override
    public Object call() throws Exception {
        return processRequest();
    }

    /**
     * Only one request with a given uri runs at a time: equal requests wait on pendingRequests
     * until the running one is removed and notifyAll is called.
     */
    private ThumbnailCacheManagerImpl$LoadRequest processRequest() {
        synchronized (owner.pendingRequests) {
            while (owner.pendingRequests.contains(request)) {
                try {
                    owner.pendingRequests.wait();
                } catch (InterruptedException e) {
                    // On interrupt the request gives up without running, and a cloud request goes
                    // back to its pool unless it is marked failed.
                    owner.pendingRequests.remove(request);
                    if (request instanceof ThumbnailCacheManagerImpl$CloudLoadRequest)
                        ThumbnailCacheManagerImpl$CloudLoadRequest.recycle((ThumbnailCacheManagerImpl$CloudLoadRequest) request);
                    owner.log.debug("ThumbnailCacheManagerImpl", "interrupted: %s", e);
                    return request;
                }
            }
            owner.pendingRequests.add(request);
        }
        try {
            ThumbnailCacheManagerImpl$ThumbnailRequestMode mode = request.getRequestMode();
            // Gallery modes return here only when loadFromSource returns non-null, which happens
            // only on the cloud path; otherwise the code falls through to the checks below.
            if (mode == ThumbnailCacheManagerImpl$ThumbnailRequestMode.CLOUD_GALLERY || mode == ThumbnailCacheManagerImpl$ThumbnailRequestMode.LOCAL_GALLERY) {
                ThumbnailCacheManagerImpl$LoadRequest result = loadFromSource();
                if (result != null) {
                    return result;
                }
            }
            if (mode == ThumbnailCacheManagerImpl$ThumbnailRequestMode.VALUE) {
                String value = null;
                String tmpKey = request.key;
                ThumbnailCacheManagerImpl$ValueLoadRequest valueRequest = ((ThumbnailCacheManagerImpl$ValueLoadRequest) request);
                // SAVE stores the value under the caller's key, GET reads it, and any other mode
                // removes the key.
                if (((ThumbnailCacheManagerImpl$ValueLoadRequest) request).requestMode == ThumbnailCacheManagerImpl$ValueLoadRequest$ValueRequestMode.SAVE) {
                    value = ((ThumbnailCacheManagerImpl$ValueLoadRequest) request).value;
                    owner.fileIndexer.addString(tmpKey, value);
                } else if (valueRequest.requestMode == ThumbnailCacheManagerImpl$ValueLoadRequest$ValueRequestMode.GET) {
                    if (valueRequest.valueType == ThumbnailCacheManagerImpl$ValueLoadRequest$ValueType.IMAGE) {
                        if (valueRequest.checkType == ThumbnailCacheManagerImpl$ValueLoadRequest$ImageValueCheckType.LOCAL_PATH_ONLY) {
                            // The lookup key is the hash of prefix plus identifier, so the same
                            // identifier maps to separate entries for the image path and the
                            // preview path.
                            valueRequest.indexPrefix = "value_index_prefix:image:";
                            valueRequest.uri = valueRequest.indexPrefix + valueRequest.identifier;
                            valueRequest.key = ThumbnailCacheManagerImpl.pathMapper.hash(valueRequest.uri);
                            value = owner.fileIndexer.getString(valueRequest.key);
                        } else if (valueRequest.checkType == ThumbnailCacheManagerImpl$ValueLoadRequest$ImageValueCheckType.PREVIEW_PATH_ONLY) {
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
                        value = owner.fileIndexer.getString(tmpKey);
                    }
                } else {
                    owner.fileIndexer.removeString(tmpKey);
                }
                // A SAVE request keeps the value it was given, so it takes this branch whenever
                // that value is non-null.
                if (value != null && request.getListener() != null) {
                    request.getListener();
                } else {
                    if (request.getListener() != null) {
                        request.getListener();
                        new ThumbnailModelException("operation failed");
                    } else {
                        owner.log.error("ThumbnailCacheManagerImpl", "load value, listener is null");
                    }
                }
            } else if (mode == ThumbnailCacheManagerImpl$ThumbnailRequestMode.CLONE) {
                cloneThumbnail();
            }

        } catch (Throwable t) {
            if (request.getListener() != null) {
                request.failed = true;
            }
            owner.log.warn("ThumbnailCacheManagerImpl", "error handling request %s, e: %s", request.uri, t);
        } finally {
            synchronized (owner.pendingRequests) {
                owner.pendingRequests.remove(request);
                releaseCloudRequest();
                owner.pendingRequests.notifyAll();
            }

        }
        return request;
    }

    /**
     * Copies the cached bitmap for key to destKey, loading it locally from the tag when the cache
     * has none. For high-priority tags it also writes a preview JPEG.
     */
    private ThumbnailCacheManagerImpl$LoadRequest cloneThumbnail() throws Throwable {
        String tmpKey = request.key;
        BitmapDrawable drawable = owner.bitmapCache.loadDrawable(tmpKey, request.notifiable, request.quality);
        Bitmap bitmap = (drawable == null) ? null : drawable.getBitmap();
        ThumbnailCacheManagerImpl$CloneLoadRequest cloneRequest = (ThumbnailCacheManagerImpl$CloneLoadRequest) request;
        ThumbnailCacheManager.ThumbnailRequestTag tag = null;
        if (cloneRequest.tag instanceof ThumbnailCacheManager.ThumbnailRequestTag) {
            tag = (ThumbnailCacheManager.ThumbnailRequestTag) cloneRequest.tag;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            owner.log.debug("ThumbnailCacheManagerImpl", "can't find in cache, try to load in local.");
            if (tag != null) {
                if (tag.highPriority) {
                    byte[] buffer = owner.acquireBuffer();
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
                    if (TextUtils.isEmpty(extension)) extension = "jpg";
                    String previewImage = ThumbnailCacheManagerImpl.cacheDirectory + cloneRequest.destKey + "." + extension;
                    File previewFile = new File(previewImage);
                    // An existing preview file is kept, so the preview is made at most once per
                    // destKey and extension.
                    if (previewFile.exists()) {
                        owner.log.debug("ThumbnailCacheManagerImpl", "previewImage: %s already exists, ignore", previewImage);
                    } else {
                        byte[] buffer = owner.acquireBuffer();
                        int[] imageSize = owner.pictureHelper.readImageSize(tag.label, buffer);
                        owner.bufferPool.release(buffer);
                        // No preview is made when the image fits inside the preview box in either
                        // orientation, for example 800x600 against 1024x768 or 768x1024.
                        if ((imageSize[0] < owner.previewWidth && imageSize[1] < owner.previewHeight) || (imageSize[0] < owner.previewHeight && imageSize[1] < owner.previewWidth)) {
                            owner.log.debug("ThumbnailCacheManagerImpl", "no need for create previewImage o{w: %d, h: %d}, v{w: %d, h: %d}", imageSize[0], imageSize[1], owner.previewWidth, owner.previewHeight);
                        } else {
                            owner.log.debug("ThumbnailCacheManagerImpl", "create previewImage: %s", previewImage);
                            Bitmap tmpbmp = owner.pictureHelper.createPicture(tag.label, owner.previewWidth, owner.previewHeight, false, false);
                            if (tmpbmp != null) {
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
                                    // Scales compare long side with long side and short side with
                                    // short side. For a 1024x768 preview and a 2000x1000 bitmap,
                                    // scaleL = 0.512 and scaleS = 0.768.
                                    float scaleL = (float) largerKindPreview / largerKindBitmap;
                                    float scaleS = (float) smallerKindPreview / smallerKindBitmap;
                                    owner.log.debug("ThumbnailCacheManagerImpl", "scaleL: %.2f, scaleS: %.2f", scaleL, scaleS);
                                    float scale = Math.max(scaleL, scaleS);
                                    // The larger scale fills the box but may overshoot. If a side
                                    // goes past 2.2 times the preview size, the smaller scale is
                                    // used. In the example, 2000*0.768 = 1536 is below 1024*2.2 =
                                    // 2252.8, so the max is kept.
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
                                if (!tmpbmp.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(previewImage))) {
                                    owner.log.debug("ThumbnailCacheManagerImpl", "save preview image: %s from %s failed", previewImage, cloneRequest.sourcePath);
                                } else {
                                    ExifInterface expIf = new ExifInterface(previewImage);
                                    int orientation = 0;
                                    // tag.key holds the rotation in degrees here. A value that is
                                    // not a number counts as 0, and values other than 0/90/180/270
                                    // leave the EXIF orientation unset.
                                    try {
                                        orientation = Integer.parseInt(tag.key);
                                    } catch (Exception ex) {
                                    }
                                    owner.log.debug("ThumbnailCacheManagerImpl", "saving orientation: %d", orientation);
                                    // Degrees map to EXIF orientation codes: 0 to 1 (normal), 90
                                    // to 6, 180 to 3, 270 to 8.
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
                new ThumbnailModelException("Can't clone thumbnail");
            }
        } else {
            owner.log.debug("ThumbnailCacheManagerImpl", "clone thumbnail success!, descKey: %s", cloneRequest.destKey);
            // The copy is stored under destKey with the source request's timestamp.
            owner.bitmapCache.putBitmap(cloneRequest.destKey, bitmap, request.getTimestamp(), true);
            if (request.getListener() != null) {
                request.getListener();
            }
        }
        return null;
    }

    private void releaseCloudRequest() {
        // Only failed cloud requests are recycled here. The flag is cleared first because recycle
        // skips any request that is still marked failed.
        if (request.failed && request instanceof ThumbnailCacheManagerImpl$CloudLoadRequest) {
            request.failed = false;
            ThumbnailCacheManagerImpl$CloudLoadRequest.recycle((ThumbnailCacheManagerImpl$CloudLoadRequest) request);
        }
    }

    private ThumbnailCacheManagerImpl$LoadRequest loadFromSource() throws Throwable {
        String tmpKey = request.key;
        BitmapDrawable drawable = owner.bitmapCache.loadDrawable(tmpKey, request.notifiable, request.quality);
        Bitmap bitmap = (drawable == null) ? null : ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            owner.log.debug("ThumbnailCacheManagerImpl", "not in cache, go for loading %s ", tmpKey);
            /*
             * not in cache
             */
            if (request.getRequestMode() == ThumbnailCacheManagerImpl$ThumbnailRequestMode.LOCAL_GALLERY) {
                if (((ThumbnailCacheManagerImpl$LocalLoadRequest) request).useDecoder) {
                    byte[] buffer = owner.acquireBuffer();
                    bitmap = owner.localFactory.createThumbnail(Uri.parse(request.uri), ((ThumbnailCacheManagerImpl$LocalLoadRequest) request).mediaId, ((ThumbnailCacheManagerImpl$LocalLoadRequest) request).useDecoder, ((ThumbnailCacheManagerImpl$LocalLoadRequest) request).rotation, buffer);
                    owner.bufferPool.release(buffer);
                } else {
                    bitmap = owner.localFactory.createSquareThumbnail(request.uri);
                }
            } else if (request.getRequestMode() == ThumbnailCacheManagerImpl$ThumbnailRequestMode.CLOUD_GALLERY) {
                String downloadUrl = ((ThumbnailCacheManagerImpl$CloudLoadRequest) request).getUrl();
                if (downloadUrl != null && !TextUtils.isEmpty(downloadUrl)) {
                    // A URL that has already failed with 400 is not fetched again.
                    if (owner.retryHash.hasFailed(downloadUrl, 400)) {
                        if (request.getListener() != null) {
                            request.failed = true;
                            new ThumbnailModelException("thumbnail will never be available");
                        }
                    } else if (!owner.networkStatus.isNetworkAvailable()) {
                        if (request.getListener() != null) {
                            request.failed = true;
                            new ThumbnailModelException("not online mode, ignore thumbnail download");
                        }
                    } else {
                        // The download happens elsewhere; this thread only queues it with both the
                        // target (view) size and the download size.
                        ThumbnailDownloadParams params = new ThumbnailDownloadParams(((ThumbnailCacheManagerImpl$CloudLoadRequest) request)
                                .getUrl(), request.targetWidth, request.targetHeight, request.width, request.height,
                                request.timestamp);
                        params.setRequest((ThumbnailCacheManagerImpl$CloudLoadRequest) request);
                        owner.downloadManager.download(params);
                    }
                } else {
                    if (request.getListener() != null) {
                        request.failed = true;
                        new ThumbnailModelException("No download uri detected");
                    }
                }
                // Cloud requests finish here and are released early. The finally block in
                // processRequest runs the same release again, which has no further effect on an
                // already removed request.
                synchronized (owner.pendingRequests) {
                    owner.pendingRequests.remove(request);
                    releaseCloudRequest();
                    owner.pendingRequests.notifyAll();
                }
                return request;
            }
            // A local decode that yields nothing throws, so the catch in processRequest marks the
            // request failed.
            if (bitmap == null) {
                throw new RuntimeException("data can't be decoded to bitmap");
            }
            if (bitmap != null) {
                drawable = owner.bitmapCache.putBitmap(tmpKey, bitmap, request.timestamp, request.notifiable);
            }
        }
        // With scaleToSize, the result is resized to exactly width x height. The scaled copy is
        // wrapped in a new drawable and is not put into the cache.
        if (bitmap != null && request.scaleToSize &&
                ((bitmap.getWidth() != request.width) || (bitmap.getHeight() != request.height))) {
            bitmap = Bitmap.createScaledBitmap(bitmap, request.width, request.height, true);
            drawable = new RecyclingBitmapDrawable(owner.log, owner.resources, bitmap, (BitmapRecyclar) owner.bitmapCache);
            ((RecyclingBitmapDrawable) drawable).acquire(true);
        }
        if (drawable != null && bitmap != null) {
            if (request.getListener() == null) {
                owner.log.error("ThumbnailCacheManagerImpl", "key: %s, listener: %s", tmpKey, request.getListener());
            }
        } else {
            owner.log.error("ThumbnailCacheManagerImpl", "key: %s, data: %s", tmpKey, bitmap);
        }
        return null;
    }
}
