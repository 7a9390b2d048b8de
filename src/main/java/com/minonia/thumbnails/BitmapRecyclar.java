/*
 * A pool that takes bitmaps back, hands them out, and reports its accepted width.
 */
package com.minonia.thumbnails;

import android.graphics.Bitmap;

public interface BitmapRecyclar {
    void recycleBitmap(Bitmap bitmap);
    Bitmap obtainBitmap();
    int getRecycleWidth();
}
