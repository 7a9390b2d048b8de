/*
 * Decodes a thumbnail bitmap from the downloader's stream by copying the bytes into a pooled
 * buffer, reading the EXIF orientation, measuring the bounds and then decoding with a sample size,
 * optionally into a recycled bitmap, before rotating the result upright. Each decode stores the
 * oriented source size in width and height, which getWidth and getHeight report after loadBitmap
 * returns. The static hit and total counters are shared by every instance and are only used for
 * periodic debug logging.
 */
package com.minonia.thumbnails;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;

import com.minonia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Holds the configuration, downloader, recycler and EXIF reader that each loadBitmap call uses,
 * plus the oriented size of the last decoded image.
 */
class NetworkImageResourceLoader {

	public NetworkImageResourceLoader(ThumbnailCachingConfig config,
	        ThumbnailCacheManager.Downloader downloader, Log log, BitmapRecyclar recycler) {
		this.config = config;
		this.downloader = downloader;
		this.log = log;
		this.exif = new Exif(this.log);
		this.recycler = recycler;
	}

	public final Bitmap loadBitmap(String key, int maxWidth, int maxHeight, int reqWidth, int reqHeight)
	        throws ThumbnailModelException {
		Bitmap bitmap = null;
		// The stream is opened before the try block, so the finally clause closes whatever was
		// returned; closeQuietly accepts null.
		InputStream inputStream = this.downloader.openStream();
		try {
			if (inputStream != null) {
				int expectedWidth;
				int expectedHeight;
				// A request size of zero or less falls back to the configured thumbnail size, so
				// only a positive request overrides it.
				if(reqWidth<=0){
					expectedWidth = this.config.getThumbnailWidth();	
				}
				else {
					expectedWidth = reqWidth;
				}
				
				if(reqHeight <= 0){
					expectedHeight = this.config.getThumbnailHeight();			
				}	
				else {
					expectedHeight = reqHeight;					
				}
				
				bitmap = decodeFromStream(inputStream, maxWidth, maxHeight,expectedWidth, expectedHeight);
				if (bitmap == null) {
					this.log.warning("NetworkImageResourceLoader", "can't decode bitmap!");
				}
			} else {
				this.log.error("NetworkImageResourceLoader", "response data is null!");
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return bitmap;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * The stream is buffered once so it can be read three times: for the EXIF orientation, the
	 * bounds pass and the pixel decode. targetWidth carries the expected width and
	 * targetHeight the expected height.
	 */
	@SuppressLint("NewApi")
	private Bitmap decodeFromStream(InputStream source, int maxWidth, int maxHeight, int targetWidth,
	        int targetHeight) {
		// Counts decode attempts across all instances; on every 100th attempt the share served by
		// a recycled bitmap is logged, for example 37 hits in 100 gives 0.37.
		totalCount = 1 + totalCount;
		if (totalCount % 100 == 0)
			this.log.debug("NetworkImageResourceLoader", "mTotalCount: %d, mHitCount: %d, rate: %s", totalCount,
			        hitCount, (double) hitCount / totalCount);

		ByteArrayInputStream inputStream = null;
		// The pooled stream must go back through PoolableOutputStream.release, which each decode
		// path that reaches BitmapFactory does before it returns.
		PoolableOutputStream poolableStream = PoolableOutputStream.obtain(this.log);
		ReusableByteArrayOutputStream outputStream = poolableStream.getStream();
		int orientation = 0;
		try {
			outputStream.readFrom(source);
			outputStream.flush();
			orientation = this.exif.getOrientation(outputStream.getBuffer());
			// The stream is limited to size() because the backing buffer can be longer than the
			// bytes actually read.
			inputStream = new ByteArrayInputStream(outputStream.getBuffer(), 0, outputStream.size());
		} catch (IOException e) {
			this.log.error("NetworkImageResourceLoader", "dumpData error: %s", e, new Object[0]);
		}
		
		Bitmap bitmap = null;
		if (inputStream == null) {
			this.log.debug("NetworkImageResourceLoader", "inputStream null, do nothing");
			return bitmap;
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Shares the pooled stream's scratch array with BitmapFactory for both decode passes.
			options.inTempStorage = outputStream.getTempStorage();
			BitmapFactory.decodeStream(inputStream, null, options);
			// a rotation by an odd multiple of 90 degrees swaps width and height
			if ((orientation / 90 & 1) == 1) {
				// With orientation 90 or 270, a 640x480 source is reported as 480 wide and 640
				// high; 0 and 180 keep it as 640x480.
				this.height = options.outWidth;
				this.width = options.outHeight;
			} else {
				this.height = options.outHeight;
				this.width = options.outWidth;
			}
			this.log.debug("NetworkImageResourceLoader",
			        "contentLen: %d, orientation: %d, orignal {w: %d, h: %d}, expected {w: %d, h: %d}",
			        Integer.valueOf(outputStream.size()), Integer.valueOf(orientation),
			        Integer.valueOf(options.outWidth), Integer.valueOf(options.outHeight),
			        Integer.valueOf(targetWidth), Integer.valueOf(targetHeight));
			options.inJustDecodeBounds = false;
			// The bounds pass consumed the previous stream, so the pixel decode needs a fresh one
			// over the same bytes.
			inputStream = new ByteArrayInputStream(outputStream.getBuffer(), 0,
			        outputStream.size());
			// square requests of the recycler's size may decode into a recycled bitmap
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && maxHeight == maxWidth
			        && targetWidth == targetHeight && maxHeight == targetWidth
			        && targetWidth == this.recycler.getRecycleWidth() && orientation == 0) {
				// The recycler may have no bitmap to hand out, in which case the decode falls
				// through to the normal path with inMutable set.
				Bitmap reusableBitmap = this.recycler.obtainBitmap();
				if (reusableBitmap == null){
					options.inMutable = true;
				}
				else {
					hitCount = 1 + hitCount;
					options.inBitmap = reusableBitmap;
					options.inMutable = true;
					// Before KitKat, BitmapFactory reuses inBitmap only for an unscaled decode of
					// exactly matching size, so sampling stays at 1.
					options.inSampleSize = 1;
					try {
						bitmap = BitmapFactory.decodeStream(inputStream, null, options);
						PoolableOutputStream.release(poolableStream);
						return bitmap;
					} catch (IllegalArgumentException e) {
						this.log.debug("NetworkImageResourceLoader", "Exc: %s", new Object[]{e});
						inputStream = new ByteArrayInputStream(outputStream.getBuffer(), 0, outputStream.size());
						options.inBitmap = null;
						options.inMutable = true;
					} catch (OutOfMemoryError e) {
						this.log.error("NetworkImageResourceLoader", "decodeSampledBitmapFromStream, e: %s",
								e, new Object[0]);
						PoolableOutputStream.release(poolableStream);
						return null;
					}
				}
					
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				options.inMutable = false;
			}
			// These are the raw bounds from the first pass, before any orientation swap.
			int outHeight = options.outHeight;
			int outWidth = options.outWidth;
			// A zero target takes the image's own size, so that side never forces sampling.
			if (targetHeight == 0) {
				targetHeight = outHeight;
			}
			if (targetWidth == 0) {
				targetWidth = outWidth;
			}
			// The shorter source side sets the sample size: a 4000x3000 image with a 200x200
			// target has width above height, so inSampleSize is round(3000 / 200) = 15.
			if (outHeight > targetHeight || outWidth > targetWidth) {
				if (outWidth > outHeight) {
					options.inSampleSize = Math.round((float) outHeight / targetHeight);
				} else {
					options.inSampleSize = Math.round((float) outWidth / targetWidth);
				}
			} else {
				options.inSampleSize = 1;
			}
			options.inJustDecodeBounds = false;
			bitmap = null;
			
			try {
				bitmap = BitmapFactory.decodeStream(inputStream, new Rect(), options);
				if(orientation != 0){				
					if(bitmap != null){
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						// The rotation is done after decoding; if createBitmap throws
						// OutOfMemoryError, bitmap keeps the unrotated decode.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
				}	
			}
			catch (OutOfMemoryError e) {
				log.error("NetworkImageResourceLoader", "decodeSampledBitmapFromStream()", e, new Object[0]);
			}
			// The pooled buffer is returned only after every read of its bytes is done.
			PoolableOutputStream.release(poolableStream);
		}
		return bitmap;
	}

	/**
	 * Static, so these counts add up over all loader instances.
	 */
	private static int hitCount = 0;
	private static int totalCount = 0;
	ThumbnailCachingConfig config;
	ThumbnailCacheManager.Downloader downloader;
	private final Log log;
	private final BitmapRecyclar recycler;
	private Exif exif;
	/**
	 * The source size after orientation, set by the bounds pass of the last decode.
	 */
	private int height;
	private int width;
}
