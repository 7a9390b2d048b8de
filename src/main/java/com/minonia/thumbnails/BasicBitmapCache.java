/*
 * Keeps decoded thumbnails in memory by key, in front of a disk cache it falls back to. It also
 * pools bitmaps so that new decodes can write into old pixel buffers. Lookups refresh an entry's
 * lastUsed time, and inserts evict the least recently used entries until the map is below maxSize
 * minus reserved. Removed entries release their drawable and return their CacheEntry to a pool.
 * Bitmaps given back through recycleBitmap wait in a static bounded queue of soft references, and
 * CacheEntry.obtain wraps one in a new drawable for the disk cache to decode into. Map work runs
 * under the cache lock, and the queue has its own lock.
 */
package com.minonia.thumbnails;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.minonia.util.Log;

import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

class BasicBitmapCache implements BitmapCache, BitmapRecyclar {
    /**
     * CacheEntry.obtain and putBitmap read instance and resources to build drawables, so both must
     * be set before those run.
     */
    static BasicBitmapCache instance;

    /**
     * While this is below 11, obtainBitmap returns null, recycleBitmap does nothing and
     * loadDrawable decodes straight from the disk cache.
     */
    private static int sdkVersion = 8;
    static Resources resources;
    /**
     * Shared by all instances and capped at maxRecycledBitmaps references. At that size the oldest
     * reference is dropped and its bitmap recycled when a new one arrives.
     */
    private static Queue<SoftReference<Bitmap>> recycledBitmaps = new ConcurrentLinkedQueue<SoftReference<Bitmap>>();
    private static int maxRecycledBitmaps = 16;

    private List<Integer> positions;
    private int maxSize;

    private int recycleWidth;
    private FileBitmapCache diskCache;

    /**
     * Statistics only: they are logged every 500 reuses and steer nothing.
     */
    private volatile int acquireCount;
    private volatile int reuseCount;
    private volatile int discardCount;
    /**
     * When set, every removeEntry call also empties positions and bitmapsById and resets reserved
     * to 0.
     */
    private volatile boolean clearAll;

    private Log log;

    /**
     * Cached eviction candidates. A is returned next while still valid, and B then moves into A's
     * place.
     */
    private AccessParams lruEntryA;
    private AccessParams lruEntryB;

    private Hashtable<String,CacheEntry> entries;
    private Hashtable<Integer,Bitmap> bitmapsById;
    /**
     * Subtracted from maxSize to give the entry limit used by the eviction loops.
     */
    private int reserved;

    private volatile int nullCount;
    private volatile int recycleCount;


    /**
     * Calls release(false) on the drawable, then returns the entry to the pool. A key that is not
     * present still triggers the clearAll reset.
     */
    private synchronized void removeEntry(String key) {
        CacheEntry entry = entries.remove(key);
        if (entry != null) {
            entry.drawable.release(false);
            CacheEntry.recycle(entry);
        }

        if (clearAll) {
            positions.clear();
            bitmapsById.clear();
            reserved = 0;
        }
    }

    /**
     * The fast path trusts candidate A only if its entry still has the recorded lastUsed; a lookup
     * in between changes that and forces a rescan. The scan keeps the minimum and the two minima
     * it displaced, in iteration order. For lastUsed values met as 5, 3, 4, 1 it returns the key
     * with 1 and sets A to 3 and B to 5. The map must not be empty, or the three scan variables
     * stay null.
     */
    private synchronized String selectEvictionKey() {
        if (lruEntryA.key != null) {
            CacheEntry cacheEntry = entries.get(lruEntryA.key);
            if (cacheEntry != null && cacheEntry.lastUsed == lruEntryA.time) {
                String removed = lruEntryA.key;
                lruEntryA.key = lruEntryB.key;
                lruEntryA.time = lruEntryB.time;
                return removed;
            }
        }
        Map.Entry<String,CacheEntry> oldest = null;
        Map.Entry<String,CacheEntry> lastSecond = null;
        Map.Entry<String,CacheEntry> lastThird = null;
        Set<Map.Entry<String,CacheEntry>> entrySet = entries.entrySet();
        for (Map.Entry<String,CacheEntry> eldest : entrySet) {
            if (oldest == null) {
                oldest = eldest;
                lastSecond = eldest;
                lastThird = eldest;
            } else if (eldest.getValue().lastUsed < oldest.getValue().lastUsed) {
                lastThird = lastSecond;
                lastSecond = oldest;
                oldest = eldest;
            }
        }

        lruEntryB.key =  lastThird.getKey();
        lruEntryB.time =  lastThird.getValue().lastUsed;
        lruEntryA.key = lastSecond.getKey();
        lruEntryA.time = lastSecond.getValue().lastUsed;
        return oldest.getKey();
    }

    /**
     * A hit refreshes lastUsed, which also invalidates a matching eviction candidate. A recycled
     * drawable is dropped from the map and reported as a miss.
     */
    private synchronized BitmapDrawable getCachedDrawable(String key) {
        CacheEntry cacheEntry = entries.get(key);
        if (cacheEntry == null) {
            return null;
        }
        cacheEntry.lastUsed = System.currentTimeMillis();
        if (cacheEntry.drawable instanceof RecyclingBitmapDrawable) {
            if (cacheEntry.drawable.isRecycled()) {
                log.d("BasicBitmapCache", "already recycled.");
                removeEntry(key);
                return null;
            }
            cacheEntry.drawable.acquire(true);
        }
        return cacheEntry.drawable;
    }

    @Override
    public final synchronized BitmapDrawable loadDrawable(String key, boolean cache, float widthHeightProduct) {
        // On a hit the cached drawable comes back already acquired. On a miss the path depends on
        // sdkVersion and widthHeightProduct.
        BitmapDrawable result = getCachedDrawable(key);

        if (result == null) {
            CacheEntry cacheEntry = null;
            if (sdkVersion >= 11) {
                // For example, 100 by 100 gives 10000 and takes the small path, while 120 by 120
                // gives 14400 and takes the large one.
                if (widthHeightProduct >= 12000.0F) {

                    int recycledLen = recycledBitmaps.size();
                    // With an empty queue a large thumbnail is not loaded at all, and null is
                    // returned.
                    if (recycledLen > 0) {
                        cacheEntry = CacheEntry.obtain(log, true);
                        cacheEntry.recyclable = cache;
                        // obtainBitmap can still return nothing when the queued references are
                        // cleared or unfit; the drawable then stays null and so does the result.
                        if ((cacheEntry.drawable != null)&&(cacheEntry.drawable.getBitmap() != null)) {
                            result = diskCache.getReusableBitmapDrawable(key, cacheEntry.drawable.getBitmap());
                        }
                    }
                } else {
                    cacheEntry = CacheEntry.obtain(log, true);
                    cacheEntry.recyclable = cache;
                    // A small thumbnail decodes into a reused bitmap when one is available, and
                    // otherwise falls back to a plain disk load.
                    if ((cacheEntry.drawable != null)&&(cacheEntry.drawable.getBitmap() != null)) {
                        result = diskCache.getReusableBitmapDrawable(key, cacheEntry.drawable.getBitmap());
                    } else {
                        result = diskCache.loadDrawable(key, cache, widthHeightProduct);
                    }
                }
            } else {
                cacheEntry = CacheEntry.obtain(log, false);
                cacheEntry.recyclable = cache;
                result = diskCache.loadDrawable(key, cache, widthHeightProduct);
            }

            // Only a result with a bitmap is stored. storeEntry casts it, so the disk cache must
            // return a RecyclingBitmapDrawable on this path.
            if ((cacheEntry != null)&&(result != null)&&(result.getBitmap() != null)) {
                long lastUsed = System.currentTimeMillis();
                result = storeEntry(key, result, cacheEntry, lastUsed);

                if (result instanceof RecyclingBitmapDrawable) {
                    ((RecyclingBitmapDrawable) result).acquire(true);
                }
            }
        }
        return result;

    }


    /**
     * Runs under the cache lock held by its callers. For example, maxSize 20 and reserved 4 evict
     * until at most 15 entries remain, so the map holds 16 after the put.
     */
    private BitmapDrawable storeEntry(String key, BitmapDrawable result, CacheEntry cacheEntry, long lastUsed) {
        cacheEntry.lastUsed = lastUsed;

        cacheEntry.drawable = (RecyclingBitmapDrawable) result;

        // the limit is re-read each pass, evicting may reset the reserved count
        while (entries.size() >= maxSize - reserved) {
            String evictKey = selectEvictionKey();
            removeEntry(evictKey);
        }

        entries.put(key, cacheEntry);
        // Runs after the entry is in the map. loadDrawable and putBitmap then acquire the returned
        // drawable for their caller.
        cacheEntry.drawable.release(true);

        return cacheEntry.drawable;
    }

    @Override
    public final synchronized BitmapDrawable putBitmap(String key, Bitmap raw, long lastUsed, boolean cache) {


        // An existing entry wins: raw is neither stored nor written to disk, and the cached
        // drawable is returned acquired.
        if (entries.get(key) != null) {
            BitmapDrawable result = entries.get(key).drawable;
            if (result instanceof RecyclingBitmapDrawable) {
                ((RecyclingBitmapDrawable) result).acquire(true);
            }
            return result;
        }

        CacheEntry cacheEntry = CacheEntry.obtain(log, false);
        cacheEntry.recyclable = cache;

        // The static instance is passed as the drawable's recycler.
        cacheEntry.drawable = new RecyclingBitmapDrawable(log, resources,  raw, instance);

        storeEntry(key, cacheEntry.drawable, cacheEntry, lastUsed);

        Bitmap bitmap = cacheEntry.drawable.getBitmap();
        // Written through to the disk cache after the memory insert, with the same lastUsed value
        // and cache flag.
        this.diskCache.putBitmap(key, bitmap, lastUsed, cache);

        if (cacheEntry.drawable instanceof RecyclingBitmapDrawable) {
            cacheEntry.drawable.acquire(true);
        }

        return cacheEntry.drawable;
    }

    @Override
    public final void preload(String key) {
        // Checked without the lock, so the key is checked again inside the synchronized block.
        // Nothing is preloaded when no recycled bitmap is queued.
        if (recycledBitmaps.isEmpty() || entries.containsKey(key)) {
            return;
        }
        CacheEntry cacheEntry = CacheEntry.obtain(log, true);

        long lastUsed = System.currentTimeMillis();
        cacheEntry.lastUsed = lastUsed;
        cacheEntry.recyclable = true;

        if ((cacheEntry.drawable != null)&&(cacheEntry.drawable.getBitmap() != null)) {
            // The decode into the reused bitmap runs outside the cache lock.
            cacheEntry.drawable = (RecyclingBitmapDrawable) diskCache.getReusableBitmapDrawable(key, cacheEntry.drawable.getBitmap());
        }

        // If obtainBitmap supplied no bitmap, drawable stays null and nothing is stored.
        if (cacheEntry.drawable != null) {
            if (cacheEntry.drawable.getBitmap() == null) {
                log.e("BasicBitmapCache", "bitmap is null for: %s", cacheEntry.drawable);
                return;
            }

            // The eviction loop and the insert both run under the cache lock; an entry stored for
            // the same key in the meantime is removed before the insert.
            synchronized (this) {
                if (entries.containsKey(key)) {
                    removeEntry(key);
                }
                while (entries.size() >= maxSize - reserved) {
                    String evictKey = selectEvictionKey();
                    removeEntry(evictKey);
                }

                cacheEntry.drawable.release(true);
                entries.put(key, cacheEntry);
            }

        }
    }

    @Override
    public final Bitmap obtainBitmap() {
        if (sdkVersion < 11) {
            return null;
        }
        synchronized (recycledBitmaps) {
            acquireCount++;
            // Every polled reference leaves the queue, usable or not. Only a live, mutable,
            // square, unrecycled bitmap is returned. Cleared or unfit references add to nullCount,
            // and recycled bitmaps are skipped without counting.
            while (recycledBitmaps.size() > 0) {
                SoftReference<Bitmap> bitmapSoftReference = recycledBitmaps.poll();
                Bitmap pendingReuse = null;
                if (bitmapSoftReference != null) {
                    pendingReuse = bitmapSoftReference.get();
                    if ((pendingReuse != null) && pendingReuse.isMutable()
                            && (pendingReuse.getWidth() == pendingReuse.getHeight())) {

                        if (pendingReuse.isRecycled()) {
                            log.d("BasicBitmapCache", "oops, bitmap: %s is recycled!", pendingReuse);
                            continue;
                        }
                        reuseCount++;
                        // For example, at acquireCount 1000 and reuseCount 500 the logged rate is
                        // 0.5.
                        if (reuseCount % 500 == 0) {
                            log.d("BasicBitmapCache", "acqC: %d, reuseC: %d, recylC: %d, " +
                                    "nilC: %d, dC: %d, rate: %s",
                                    acquireCount, reuseCount, recycleCount,
                                    nullCount, discardCount, (((double) reuseCount) / acquireCount));
                        }

                        return pendingReuse;
                    }
                    nullCount++;
                }
            }
            return null;
        }
    }

    @Override
    public final void recycleBitmap(Bitmap bitmap) {
        if (sdkVersion < 11) {
            return;
        }
        synchronized (recycledBitmaps) {
            // Immutable bitmaps are refused. A mutable bitmap counts in recycleCount even when its
            // width differs from recycleWidth and it is dropped without being queued or recycled.
            if (!bitmap.isMutable()) {
                discardCount++;
                return;
            }
            recycleCount++;
            if (bitmap.getWidth() != recycleWidth) {
                return;
            }

            int bitmapsLen = recycledBitmaps.size();
            // At the limit of 16 the oldest reference is removed, and its bitmap, if still
            // reachable, is recycled before the new one is queued.
            if (bitmapsLen >= maxRecycledBitmaps) {
                SoftReference<Bitmap> bitmapSoftReference = recycledBitmaps.poll();
                if (bitmapSoftReference != null) {
                    Bitmap oldestBitmap = bitmapSoftReference.get();
                    if (oldestBitmap != null) {
                        oldestBitmap.recycle();
                    }
                    discardCount++;
                }
                log.d("BasicBitmapCache", "recycleBitmap, remove");
            }
            SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bitmap);
            recycledBitmaps.offer(reference);
        }
    }

    @Override
    public final int getRecycleWidth() {
        return recycleWidth;
    }

    /**
     * A key paired with the lastUsed value it had when chosen as an eviction candidate.
     */
    static class AccessParams {
        public long time;
        public String key;
    }


    /**
     * A pooled holder for a drawable and its last use time. recyclable decides whether recycle
     * returns the entry to the pool.
     */
    static class CacheEntry implements com.minonia.thumbnails.Poolable<CacheEntry> {
        private final Log log;
        static private ObjectPoolFactory<CacheEntry> pool = new ObjectPoolFactory<CacheEntry>("CE");

        public RecyclingBitmapDrawable drawable;
        public long lastUsed;
        public boolean recyclable = true;


        private CacheEntry(Log log) {
            this.log = log;
        }

        /**
         * Entries with recyclable false are neither reset nor pooled.
         */
        public static void recycle(CacheEntry cacheEntry) {
           if (cacheEntry.recyclable) {
               cacheEntry.drawable = null;
               cacheEntry.recyclable = true;
               cacheEntry.lastUsed = 0;
               pool.release(cacheEntry);
           }
        }

        /**
         * Serialized on the pool. With acquireBitmap true and a bitmap available from instance,
         * the entry gets a new drawable around it. Otherwise drawable stays null, as in a new
         * entry or one reset by recycle.
         */
        static CacheEntry obtain(Log log, boolean acquireBitmap) {
            synchronized (pool) {
                CacheEntry cacheEntry = pool.acquire(log);
                if (cacheEntry == null) {
                    cacheEntry = new CacheEntry(log);
                }

                if (acquireBitmap) {
                    Bitmap bitmap = instance.obtainBitmap();
                    if (bitmap != null) {
                        cacheEntry.drawable = new RecyclingBitmapDrawable(log, resources, bitmap, instance);
                    }
                }
                return cacheEntry;
            }
        }
    }
}
