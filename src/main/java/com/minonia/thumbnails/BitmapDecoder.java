package com.minonia.thumbnails;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

interface BitmapDecoder {

    Bitmap decodeUri(ContentResolver contentResolver, Uri uri, Rect rect, BitmapFactory.Options options);

    Bitmap decodeFile(String pathName, BitmapFactory.Options options, boolean detectOOM);
}
