/*
 * A keyed drawable cache that loads, inserts raw bitmaps and preloads entries ahead of use.
 */
package com.minonia.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

interface BitmapCache {
    BitmapDrawable loadDrawable(String key, boolean cache, float widthHeightProduct);

    BitmapDrawable putBitmap(String key, Bitmap raw, long lastUsed, boolean cache);

    void preload(String key);
}
