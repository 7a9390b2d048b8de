package com.minonia.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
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
}
