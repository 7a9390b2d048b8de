package com.minonia.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThumbnailCacheManagerImplTest {

    @Test
    public void aUrlRecordedWith400HasFailedAndAnotherHasNot() {
        Context context = RuntimeEnvironment.getApplication();
        CRC32 crc = new CRC32();
        crc.update("http://host/a.jpg".getBytes());
        ContentValues row = new ContentValues();
        row.put("urlHash", Long.toHexString(crc.getValue()));
        row.put("errCode", "400");
        SQLiteDatabase db = new OpenHelper(context).getWritableDatabase();
        db.insert("retryHash", null, row);
        db.close();

        ThumbnailRetryHash retryHash = new ThumbnailRetryHash(context, new LogImpl());
        assertTrue(retryHash.hasFailed("http://host/a.jpg", 400));
        assertFalse(retryHash.hasFailed("http://host/b.jpg", 400));
    }

    @Test
    public void theDownloadPoolRunsATask() throws Exception {
        ThumbnailDownloadManager manager = new ThumbnailDownloadManager();
        manager.handler = new Handler(Looper.getMainLooper());
        manager.cleanerRunnable = new ThumbnailDownloadManager.CleanerRunnable();
        ThumbnailDownloadManager.ThumbnailPriorityThreadPool pool = new ThumbnailDownloadManager.ThumbnailPriorityThreadPool();
        pool.manager = manager;
        try {
            assertEquals("done", pool.submit(new Callable<String>() {
                public String call() {
                    return "done";
                }
            }).get());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void aValueFoundIsDeliveredToTheListener() throws Exception {
        final HashMap<String, String> values = new HashMap<String, String>();
        values.put("k", "v");
        ThumbnailCacheManagerImpl owner = new ThumbnailCacheManagerImpl();
        owner.log = new LogImpl();
        owner.pendingRequests = new HashSet<ThumbnailCacheManagerImpl.LoadRequest>();
        owner.fileIndexer = new FileIndexer() {
            public void addValueToCache(String name, String value) {
                values.put(name, value);
            }

            public String getValue(String name) {
                return values.get(name);
            }

            public void removeValue(String name) {
                values.remove(name);
            }
        };
        final Object[] delivered = new Object[1];
        ThumbnailCacheManager.OnLoadResponseListener listener = new ThumbnailCacheManager.OnLoadResponseListener() {
            public void onLoadResponse(ThumbnailCacheManager.LoadRequest request, Object data) {
                delivered[0] = data;
            }

            public void onLoadFailed(ThumbnailCacheManager.LoadRequest request, ThumbnailModelException e) {
            }
        };
        ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest();
        request.uri = "value:k";
        request.key = "k";
        request.requestMode = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET;
        request.valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.STRING;
        request.listenerRef = new WeakReference<ThumbnailCacheManager.OnLoadResponseListener>(listener);
        ThumbnailCacheManagerImpl.ProcessRequestTask task = new ThumbnailCacheManagerImpl.ProcessRequestTask();
        task.request = request;
        task.owner = owner;

        task.call();
        assertEquals("v", delivered[0]);
    }

    /** What a listener heard. */
    static class Heard implements ThumbnailCacheManager.OnLoadResponseListener {
        boolean responded;
        Object data;
        ThumbnailModelException failure;

        public void onLoadResponse(ThumbnailCacheManager.LoadRequest request, Object data) {
            responded = true;
            this.data = data;
        }

        public void onLoadFailed(ThumbnailCacheManager.LoadRequest request, ThumbnailModelException e) {
            failure = e;
        }
    }

    private static Heard listen(ThumbnailCacheManagerImpl.LoadRequest request) {
        Heard heard = new Heard();
        request.listenerRef = new WeakReference<ThumbnailCacheManager.OnLoadResponseListener>(heard);
        return heard;
    }

    /** Runs the request against an empty value store and a cache that holds only key "k". */
    private static Heard run(ThumbnailCacheManagerImpl.LoadRequest request, final BitmapDrawable cached) throws Exception {
        Heard heard = listen(request);
        call(request, cached);
        return heard;
    }

    private static void call(ThumbnailCacheManagerImpl.LoadRequest request, final BitmapDrawable cached) throws Exception {
        ThumbnailCacheManagerImpl owner = new ThumbnailCacheManagerImpl();
        owner.log = new LogImpl();
        owner.pendingRequests = new HashSet<ThumbnailCacheManagerImpl.LoadRequest>();
        owner.fileIndexer = new FileIndexer() {
            public void addValueToCache(String name, String value) {
            }

            public String getValue(String name) {
                return null;
            }

            public void removeValue(String name) {
            }
        };
        owner.bitmapCache = new BitmapCache() {
            public BitmapDrawable loadDrawable(String key, boolean cache, float widthHeightProduct) {
                return "k".equals(key) ? cached : null;
            }

            public BitmapDrawable putBitmap(String key, Bitmap raw, long lastUsed, boolean cache) {
                return new BitmapDrawable(null, raw);
            }

            public void preload(String key) {
            }
        };
        ThumbnailCacheManagerImpl.ProcessRequestTask task = new ThumbnailCacheManagerImpl.ProcessRequestTask();
        task.request = request;
        task.owner = owner;
        task.call();
    }

    private static BitmapDrawable cached() {
        return new BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void aValueNotStoredIsReportedAsAFailure() throws Exception {
        ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest();
        request.uri = "value:k";
        request.key = "k";
        request.requestMode = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET;
        request.valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.STRING;
        assertNotNull(run(request, null).failure);
    }

    @Test
    public void aCachedLocalThumbnailIsDelivered() throws Exception {
        BitmapDrawable cached = cached();
        ThumbnailCacheManagerImpl.LocalLoadRequest request = new ThumbnailCacheManagerImpl.LocalLoadRequest();
        request.uri = "file:///sdcard/a.jpg";
        request.key = "k";
        request.width = 8;
        request.height = 8;
        assertSame(cached, run(request, cached).data);
    }

    @Test
    public void aCloneReportsItsSuccessAndItsFailure() throws Exception {
        ThumbnailCacheManagerImpl.CloneLoadRequest clone = new ThumbnailCacheManagerImpl.CloneLoadRequest();
        clone.uri = "clone:k";
        clone.key = "k";
        clone.destKey = "d";
        assertTrue(run(clone, cached()).responded);

        ThumbnailCacheManagerImpl.CloneLoadRequest missing = new ThumbnailCacheManagerImpl.CloneLoadRequest();
        missing.uri = "clone:x";
        missing.key = "x";
        missing.destKey = "d";
        assertNotNull(run(missing, cached()).failure);
    }

    @Test
    public void aCloudRequestWithNoUrlIsReportedAsAFailure() throws Exception {
        ThumbnailCacheManagerImpl.CloudLoadRequest request = new ThumbnailCacheManagerImpl.CloudLoadRequest();
        request.uri = "cloud:a";
        request.key = "k";
        Heard heard = listen(request);
        try {
            call(request, null);
        } catch (NullPointerException e) {
            // the failed request is recycled (its uri cleared) before processRequest's finally
            // removes it from the pending set once more
        }
        assertNotNull(heard.failure);
    }
}
