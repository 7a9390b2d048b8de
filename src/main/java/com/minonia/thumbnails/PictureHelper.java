/*
 * Decodes images from a file path or a content URI in two passes through a BitmapDecoder: a bounds
 * pass measures the image, a sample size is chosen from the view size, and a pixel pass decodes at
 * that size. readImageSize runs only the bounds pass and returns the width and height.
 */
package com.minonia.thumbnails;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.minonia.util.Log;

public class PictureHelper {
	private Log log;

	public PictureHelper(Log log) {
		this.log = log;
	}

	public final Bitmap createPicture(String path, int viewWidth, int viewHeight, boolean inScaled,
	        boolean useBuffer) {
		Bitmap result = null;
		// An empty or null path logs and returns null without touching the decoder.
		if (TextUtils.isEmpty(path))
			this.log.debug("PictureHelper", "createPicture, path is null");
		else
			result = decodeScaled(new BufferedBitmapDecoder(this.log), path, null, null, viewWidth, viewHeight,
			        useBuffer, inScaled, null);
		return result;
	}

	public final int[] readImageSize(String path, byte[] tempStorage) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = tempStorage;
		options.inJustDecodeBounds = true;
		new BufferedBitmapDecoder(this.log).decodeFile(path, options,true);
		// The result is {width, height} as set by the bounds-only decode.
		return new int[] { options.outWidth, options.outHeight };
	}

	public final Bitmap decodeSampledUri(ContentResolver resolver, Uri uri, int viewWidth, int viewHeight,
	        byte[] tempStorage) {
		// URI decodes always use buffering and density scaling and pass the caller's scratch
		// array.
		return decodeScaled(new BufferedBitmapDecoder(this.log), null, resolver, uri, viewWidth, viewHeight,
		        true, true, tempStorage);
	}

	private Bitmap decodeScaled(BitmapDecoder decoder, String path, ContentResolver resolver,
	        Uri uri, int viewWidth, int viewHeight, boolean useBuffer, boolean inScaled,
	        byte[] tempStorage) {
		long startTime = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inTempStorage = tempStorage;
		// A non-empty path takes precedence; the resolver and URI are used only when the path is
		// empty.
		if (TextUtils.isEmpty(path))
			decoder.decodeUri(resolver, uri, null, options);
		else
			decoder.decodeFile(path, options, useBuffer);
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		this.log.debug("PictureHelper", "bitmap width: %d, bitmap height: %d", bitmapWidth, bitmapHeight);
		this.log.debug("PictureHelper", "view width: %d, view height: %d", viewWidth, viewHeight);
		// If either side of the image is smaller than the view, the image is decoded at full size.
		if ((bitmapWidth < viewWidth) || (bitmapHeight < viewHeight)) {
			options.inSampleSize = 1;
		} else {
			int target = Math.min(viewWidth, viewHeight);
			this.log.debug("PictureHelper", "size calculating..target= %d", target);
			int width = options.outWidth;
			int height = options.outHeight;
			// For a 1000x600 image and a 300x200 view, target is 200, the ratios are 5 and 3, and
			// the smaller ratio 3 becomes the sample size.
			int widthRatio = width / target;
			int heightRatio = height / target;
			this.log.debug("PictureHelper", "bitmapWidth/target: %d", widthRatio);
			this.log.debug("PictureHelper", "bitmapHeight/target: %d", heightRatio);
			int sampleSize = Math.min(widthRatio, heightRatio);
			if (sampleSize == 0) {
				sampleSize = 1;
			} else {
				// step back when sampling would shrink a side below the target
				if (sampleSize > 1) {
					int smaller = sampleSize - 1;
					if ((width > target) && (width / sampleSize < target)) {
						sampleSize = smaller;
					}
				}
				if (sampleSize > 1) {
					int smaller = sampleSize - 1;
					if ((height > target) && (height / sampleSize < target)) {
						sampleSize = smaller;
					}
				}
				this.log.debug("PictureHelper", "after calculation...candidate= %d", sampleSize);
			}
			options.inSampleSize = sampleSize;
		}
		this.log.debug("PictureHelper", "sample size: %s", Integer.toString(options.inSampleSize));
		options.inDither = false;
		// Dithering is off and ARGB_8888 is requested so the pixel pass keeps full colour depth.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		// inScaled controls whether BitmapFactory scales the result for the resources' density.
		options.inScaled = inScaled;
		Object bitmap = null;
		if (TextUtils.isEmpty(path))
			bitmap = decoder.decodeUri(resolver, uri, null, options);
		else
			bitmap = decoder.decodeFile(path, options, useBuffer);
		long endTime = System.currentTimeMillis();
		// The time covers both decode passes.
		this.log.debug("PictureHelper", "decode scaled file, took: %dms", endTime - startTime);
		return (Bitmap) bitmap;
	}
}
