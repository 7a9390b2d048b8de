/*
 * Implements BitmapCache with no storage. loadDrawable and putBitmap always return null and
 * preload does nothing, so callers must cope with a null drawable.
 */
package com.minonia.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

class DummyBitmapCache implements BitmapCache {
    @Override
    public final BitmapDrawable loadDrawable(String key, boolean cache, float widthHeightProduct) {
        return null;
    }

    @Override
    public final BitmapDrawable putBitmap(String key, Bitmap raw, long lastUsed, boolean cache) {
        return null;
    }

    @Override
    public final void preload(String key) {
        return;
    }
}
