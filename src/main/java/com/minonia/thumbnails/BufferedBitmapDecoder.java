/*
 * Decodes bitmaps from content URIs and files. Each source stream is wrapped in a pooled
 * BufferedBitmapInputStream with a 16 KiB buffer before BitmapFactory reads it. decodeUri and
 * decodeFile open the source and turn a missing one into a logged null. decodeStream borrows a
 * wrapper, decodes, closes the source and returns the wrapper to the pool.
 */
package com.minonia.thumbnails;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BufferedBitmapDecoder implements BitmapDecoder {

    /**
     * Shared by all decoder instances, and obtainStream takes a wrapper from it only while holding
     * its lock.
     */
    private static ObjectPoolFactory<BufferedBitmapInputStream> streamPool = new ObjectPoolFactory<BufferedBitmapInputStream>("BitmapStream");

    private final Log log;

    public BufferedBitmapDecoder(Log log) {
        this.log = log;
    }

    /**
     * A pooled wrapper is pointed at the new source and its state reset, so no buffered bytes from
     * an earlier decode carry over.
     */
    private static BufferedBitmapInputStream obtainStream(InputStream in, Log log) {
        synchronized (streamPool) {
            BufferedBitmapInputStream bitmapInputStream = streamPool.acquire(log);
            if (bitmapInputStream == null) {
                bitmapInputStream = new BufferedBitmapInputStream(in, 16 * 1024);
            } else {
                bitmapInputStream.setStream(in);
                bitmapInputStream.resetState();
            }
            return bitmapInputStream;
        }
    }


    @Override
    public final Bitmap decodeUri(ContentResolver contentResolver, Uri uri, Rect rect, BitmapFactory.Options options) {
        InputStream inputStream = null;
        Bitmap bmp = null;

        try {
            inputStream = contentResolver.openInputStream(uri);
            // OutOfMemoryError is caught and logged here, so a URI too large to decode yields
            // null.
            bmp = decodeStream(inputStream, null, options, true);
        } catch (FileNotFoundException e) {
            log.d("BufferedBitmapDecoder", "decodeBitmap, not found, uri :%s", uri);
        }
        return bmp;
    }

    @Override
    public final Bitmap decodeFile(String pathName, BitmapFactory.Options options, boolean detectOOM) {
        InputStream inputStream = null;
        Bitmap result = null;
        File bitmapFile = new File(pathName);
        if (bitmapFile.exists()) {
            try {
                inputStream = new FileInputStream(bitmapFile);
                // With detectOOM false, decodeStream rethrows OutOfMemoryError to the caller
                // instead of returning null.
                result = decodeStream(inputStream, null, options, detectOOM);

            } catch (FileNotFoundException e) {
                log.w("BufferedBitmapDecoder", "decodeBitmap, not found, file: %s", pathName);
            }
        } else {
            log.e("BufferedBitmapDecoder", "can't find file: %s", pathName);
        }
        return result;
    }

    private Bitmap decodeStream(InputStream in, Rect rect, BitmapFactory.Options options, boolean detectOOM) throws OutOfMemoryError {
        BufferedBitmapInputStream bitmapInputStream = null;
        Bitmap result = null;
        try {
            bitmapInputStream = obtainStream(in, log);
            result = BitmapFactory.decodeStream(bitmapInputStream, rect, options);
        } catch (OutOfMemoryError e) {
            log.d("BufferedBitmapDecoder", "OOM: %s", e, new Object[0]);
            if (!detectOOM) {
                throw e;
            }
        } finally {
            // The source is closed on every path, including a rethrown error, and closeQuietly
            // ignores any failure to close.
            IOUtils.closeQuietly(in);
        }
        streamPool.release(bitmapInputStream);
        return result;
    }
}
