/*
 * Stores bitmaps as compressed entries in a DiskLruCache and decodes them back into
 * RecyclingBitmapDrawable objects, optionally decoding into a bitmap the caller supplies. The read
 * path opens the disk cache lazily under diskCacheLock. Because putBitmap writes only when
 * diskCache is non-null, writes are skipped until some load has opened the cache. Writes and the
 * open step share diskCacheLock, while decodes are serialized on readLock because they all use one
 * BitmapFactory.Options and one buffered stream. A reusable bitmap that misses the cache is handed
 * to the recycler.
 */
package com.minonia.thumbnails;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.StatFs;

import com.minonia.storage.cache.DiskLruCache;
import com.minonia.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

class FileBitmapCache implements BitmapCache {
    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    
    private Log logger;
    private Resources resources;
    private int sdkVersion;
    
    /**
     * Holds the location, size limit, compression settings and enable flag. cacheRoot is set to
     * null when opening the cache fails, which stops later open attempts.
     */
    private ImageCacheParams cacheParams;
    private final Object diskCacheLock = new Object();
    /**
     * Readers wait on diskCacheLock while this flag is set. The read path clears it and calls
     * notifyAll after each open attempt.
     */
    private boolean diskCacheStarting;
    /**
     * Null until the first successful open in getBitmapFromDiskCache, and reopened there if it is
     * found closed.
     */
    private DiskLruCache diskCache;
    /**
     * Guards the shared decodeOptions and bufferedInputStream, so only one decode at a time
     * touches them.
     */
    private final Object readLock = new Object();
    private BitmapRecyclar recycler;
    /**
     * One options object is used for every decode, so resetDecodeOptions has to run before each
     * decode to drop settings from the last one.
     */
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Each snapshot stream is wrapped in turn through setInputStream, with a 16 * 1024 byte
     * buffer. It is shared, so it is used only under readLock.
     */
    private final BufferedBitmapInputStream bufferedInputStream = new BufferedBitmapInputStream(null, 16 * 1024);
    /**
     * Passed as inTempStorage on the Honeycomb-and-later decode paths.
     */
    private byte[] tempStorage;

    FileBitmapCache(Log logger, Resources resources, ImageCacheParams cacheParams, BitmapRecyclar recycler) {
        this.logger = logger;
        this.resources = resources;
        this.cacheParams = cacheParams;
        this.recycler = recycler;
    }

    /**
     * Writes only when the key is absent. An existing entry is left as it is: its stream is just
     * opened and closed, so a second put for the same filename never replaces the stored image. A
     * null editor from edit skips the write.
     */
    private void writeBitmapToDiskCache(final String key, final Bitmap data) throws IOException {
        DiskLruCache.Snapshot snapshot = diskCache.get(key);
        if (snapshot == null) {
            DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor != null) {
                final OutputStream out = editor.newOutputStream(0);
                // Compresses with the format and quality from cacheParams into value index 0, the
                // index the read path decodes from.
                data.compress(cacheParams.compressFormat,
                        cacheParams.compressQuality, out);
                editor.commit();
                
                out.close();
                diskCache.flush();
            }
        } else {
            InputStream in = snapshot.getInputStream(0);
            in.close();
        }
    }
    
    // Clears whatever the previous decode left in the shared options
    @SuppressLint("NewApi")
    private void resetDecodeOptions() {
        // Fields from later API levels are touched only when sdkVersion reaches that level. Every
        // other field is set to a fixed value, so settings from a reuse-path decode, such as
        // inBitmap, outWidth or inSampleSize 1, do not carry into the next decode.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            decodeOptions.inBitmap = null;
            decodeOptions.inMutable = false;
        }
       
        decodeOptions.inDensity = 0;
        decodeOptions.inDither = false;
        decodeOptions.inScaled = true;
        
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            decodeOptions.inPremultiplied = true;
        }
        
        decodeOptions.inInputShareable = false;
        decodeOptions.inJustDecodeBounds = false;
        
        if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            decodeOptions.inPreferQualityOverSpeed = false;
        }
        decodeOptions.inPreferredConfig = null;
        decodeOptions.inPurgeable = false;
        // BitmapFactory treats an inSampleSize of 0 like 1, so the image decodes at full size.
        decodeOptions.inSampleSize = 0;
        decodeOptions.inScreenDensity = 0;
        decodeOptions.inTargetDensity = 0;
        decodeOptions.inTempStorage = null;
        
        decodeOptions.mCancel = false;
        decodeOptions.outHeight = 0;
        decodeOptions.outMimeType = null;
        decodeOptions.outWidth = 0;
    }
    
    /**
     * Opens the disk cache on first use, then decodes the entry for key. It returns null when the
     * cache could not be opened, the key is absent or the entry has no stream. On a miss the
     * reusableBitmap goes to the recycler, since nothing will be decoded into it. With a square
     * reusableBitmap on Honeycomb or later it decodes into that bitmap, and falls back to a new
     * mutable bitmap if the decoder rejects it.
     */
    @SuppressLint("NewApi")
    private Bitmap getBitmapFromDiskCache(final String key, final Bitmap reusableBitmap) {
        // Wait for disk cache to initialize
        synchronized (diskCacheLock) {
            // Loops so a wakeup only ends the wait once the flag is clear. An interrupt is
            // swallowed and the wait continues.
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {}
            }
            // A closed cache is reopened, just like a missing one.
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = cacheParams.cacheRoot;
                File cacheDir = cacheParams.cacheDir;
                 // Nothing is opened when the cache is disabled or cacheRoot is null. diskCache
                 // then stays null and this read returns null.
                 if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
                     if (!diskCacheDir.exists()) {
                         diskCacheDir.mkdirs();
                     }
                     long usableSpace = 0;
                     // For platforms lower than Gingerbread, getUsableSpace isn't available
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                         usableSpace = diskCacheDir.getUsableSpace();
                     } else {
                         StatFs stats = new StatFs(diskCacheDir.getPath());
                         long blockSize = stats.getBlockSize();
                         // Free bytes are available blocks times block size: for example, 1000
                         // blocks of 4096 bytes gives 4,096,000 bytes.
                         usableSpace = stats.getAvailableBlocks() * blockSize;
                     }
                     // The cache is opened only when free space exceeds maxSize. With maxSize 10
                     // MB and 8 MB free, diskCache stays null and the next call checks again.
                     if (usableSpace > cacheParams.maxSize) {
                         try {
                             long startTime = System.currentTimeMillis();
                             
                             diskCache = DiskLruCache.open(cacheDir, diskCacheDir,
                                     18,
                                     1 ,
                                     cacheParams.maxSize);
                             logger.v("FileBitmapCache",
                                     "Disk cache initialized, took: %dms, size: %dbytes", (System
                                             .currentTimeMillis() - startTime),
                                     cacheParams.maxSize);
                         } catch (IOException e) {
                             // Clearing cacheRoot makes the cacheRoot check fail on later calls,
                             // so a failed open is not retried.
                             cacheParams.cacheRoot = null;
                             logger.v("FileBitmapCache", "initDiskCache - %s", e);
                         }
                     }
                }
            }
            // Runs whether or not the open succeeded, waking any threads blocked in the wait loop
            // above.
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
        // Decoding is done under readLock rather than diskCacheLock, so putBitmap, which takes
        // only diskCacheLock, does not wait on a slow decode.
        synchronized(readLock) {
            if (diskCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        // The caller's bitmap will not be filled, so it is given back to the
                        // recycler.
                        if (reusableBitmap != null) {
                            recycler.recycleBitmap(reusableBitmap);
                        }
                        logger.v("FileBitmapCache", "Not in disk cache, key: %s, toRecycle: %b",
                                        key, reusableBitmap != null);
                        return null;
                    }
                    inputStream = snapshot.getInputStream(0);
                    if (inputStream == null) {
                        return null;
                    }
                    // Points the shared buffered stream at this snapshot's value before decoding.
                    bufferedInputStream.setInputStream(inputStream);
                    bufferedInputStream.prepare();
                    Bitmap bitmap = null;
                    resetDecodeOptions();
                    // If we're running on Honeycomb or newer, try to use inBitmap
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && reusableBitmap != null
                            && reusableBitmap.getWidth() == reusableBitmap.getHeight()) {
                        // this is mandatory or we can't use the reuseable
                        // bitmap
                        decodeOptions.inMutable = true;
                        // Only a square reusable bitmap reaches this branch. It is decoded into at
                        // sample size 1, with its width and height preset in the options.
                        decodeOptions.inBitmap = reusableBitmap;
                        decodeOptions.outHeight = reusableBitmap.getHeight();
                        decodeOptions.outWidth = reusableBitmap.getWidth();
                        decodeOptions.inSampleSize = 1;
                        decodeOptions.inTempStorage = tempStorage;
                        
                        try {
                            bitmap = BitmapFactory.decodeStream(
                                            bufferedInputStream, null, decodeOptions);
                        } catch(IllegalArgumentException e) {
                            // fall back to decoding without inBitmap
                            IOUtils.closeQuietly(inputStream);
                            // The first stream was closed after the failed decode, so a fresh
                            // snapshot is taken and the options are reset, keeping only inMutable.
                            final DiskLruCache.Snapshot freshSnapshot = diskCache.get(key);
                            if (freshSnapshot != null) {
                                resetDecodeOptions();
                                
                                decodeOptions.inMutable = true;
                                inputStream = freshSnapshot.getInputStream(0);
                                if (inputStream != null) {
                                    bufferedInputStream.setInputStream(inputStream);
                                    bufferedInputStream.prepare();
                                    bitmap = BitmapFactory.decodeStream(
                                                    bufferedInputStream, null,
                                                    decodeOptions);
                                }
                            }
                            // Logs both sizes when both bitmaps exist; otherwise it logs only the
                            // decoded bitmap, which may be null.
                            if (bitmap != null && reusableBitmap != null) {
                                logger.v("FileBitmapCache",
                                    "inBitmap can't be reused, decode as normal, bmp {w: %d, h: %d}, inBmp {w: %d, h: %d}",
                                    bitmap.getWidth(), bitmap.getHeight(),
                                    reusableBitmap.getWidth(),
                                    reusableBitmap.getHeight());
                            } else {
                                logger.v("FileBitmapCache",
                                                "inBitmap can't be reused, decode as normal, bmp: %s",
                                                bitmap);
                            }
                        }
                    } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        // Honeycomb or later without a usable reusable bitmap: decode into a new
                        // mutable bitmap.
                        decodeOptions.inMutable = true;
                        decodeOptions.inTempStorage = tempStorage;
                        bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, decodeOptions);
                    } else {
                        // Older platforms decode with default options.
                        bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                    }
                    return bitmap;
                } catch (final IOException e) {
                    // An IOException is logged and control falls through to the final return null.
                    logger.v("FileBitmapCache", "getBitmapFromDiskCache - %s", e);
                } finally {
                    // Closes whichever stream was opened last, including the one from the fallback
                    // snapshot.
                    IOUtils.closeQuietly(inputStream);
                }
            }
            return null;
        }
    }

    @Override
    public final BitmapDrawable loadDrawable(String filename , boolean askServerIfNecessary, float priority) {
        // Decodes without a bitmap to reuse. A hit is wrapped in a RecyclingBitmapDrawable tied to
        // the shared recycler, and a miss returns null.
        Bitmap bitmap = getBitmapFromDiskCache(filename, null);
        if (bitmap != null) {
            return new RecyclingBitmapDrawable(logger, resources, bitmap, recycler);
        }
        
        return null;
    }

    /**
     * Also synchronized on the instance, so reuse requests on one instance run one at a time. On a
     * cache miss the reusableBitmap goes to the recycler.
     */
    public final synchronized BitmapDrawable getReusableBitmapDrawable(String filename, Bitmap reusableBitmap) {
        Bitmap bitmap = getBitmapFromDiskCache(filename, reusableBitmap);
        if (bitmap != null) {
            return new RecyclingBitmapDrawable(logger, resources, bitmap, recycler);
        }
        return null;
    }

    /**
     * Does nothing; entries become readable only through putBitmap.
     */
    @Override
    public final void preload(String filename) {
    }

    /**
     * Always returns null. Null arguments or an unopened cache skip the write. On an IOException
     * the cache directory is recreated and the write is tried once more; any other exception is
     * only logged.
     */
    @Override
    public final BitmapDrawable putBitmap(String filename, Bitmap bitmap, long glEsTextureId, boolean withHighPriority) {
        if (filename == null || bitmap == null) {
            return null;
        }
        
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    writeBitmapToDiskCache(filename, bitmap);
                } catch (final IOException e) {
                    logger.v("FileBitmapCache", "try to recreate dir of cache");
                    if (diskCache.recreateDirectory()) {
                        try {
                            writeBitmapToDiskCache(filename, bitmap);
                        } catch(final IOException e2) {
                            logger.v("FileBitmapCache", "addBitmapToCache after IO - %s", e);
                        }
                    }
                    logger.v("FileBitmapCache", "addBitmapToCache - %s", e);
                    e.printStackTrace();
                } catch (final Exception e) {
                    logger.v("FileBitmapCache", "addBitmapToCache - %s", e);
                }
            }
        }
        return null;
    }
    
    /**
     * Mutable settings read on each open attempt. cacheRoot is created if it is missing and set to
     * null after a failed open. maxSize is both the cache size limit and the free-space threshold
     * for opening.
     */
    public static class ImageCacheParams {
        public File cacheRoot;
        public File cacheDir;
        public int maxSize;
        public Bitmap.CompressFormat compressFormat;
        public int compressQuality;
        public boolean diskCacheEnabled;
    }

}
