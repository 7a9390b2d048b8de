/*
 * Builds thumbnail bitmaps for local images and videos. createThumbnail calls MediaStore's
 * thumbnail API through reflection, or decodes a sampled copy of the image when both phone and
 * external storage are mounted. It then scales the result to the configured size and applies the
 * orientation. createSquareThumbnail grabs a video frame through a retriever reached by reflection
 * and crops the center square. createVideoThumbnail relies on canUseRetriever and the retriever
 * fields already being set.
 */
package com.minonia.thumbnails;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;
import com.minonia.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LocalThumbnailsFactory {
    private Context context;
    /**
     * The retriever's class and methods, reached by reflection. canUseRetriever gates their use,
     * and hasOptionMethod gates setOptionMethod and optionField.
     */
    private Class<?> retrieverClass;
    private Method setDataSourceMethod;
    private Method getFrameMethod;
    private Method releaseMethod;
    private Method setOptionMethod;
    private Field optionField;
    private boolean canUseRetriever;
    private boolean hasOptionMethod;

    private Log logger;
    private Storage storage;
    private ThumbnailConfigHelper configHelper;
    private PictureHelper pictureHelper;

    /**
     * Returns a frame of the video at filePath, or null when the retriever cannot be used or any
     * reflective step fails; each failure is logged.
     */
    private Bitmap createVideoThumbnail(final String filePath) {
        logger.v("LocalThumbnailsFactory", "createVideoThumbnail()");
        Bitmap bitmap = null;
        Object object = null;

        // Use the MediaMetadataRetriever API when possible
        if (canUseRetriever) {
            try {
                // Creates a new retriever on every call through its no-argument constructor.
                object = retrieverClass.getConstructor().newInstance();
                if (hasOptionMethod) {
                    // optionField is static, so it is read with a null target. Its int value is
                    // passed to setOptionMethod before the data source is set.
                    final int OPTION_CLOSEST_SYNC = optionField.getInt(null);
                    setOptionMethod.invoke(object, OPTION_CLOSEST_SYNC);
                }
                setDataSourceMethod.invoke(object, filePath);

                // getFrameMethod is invoked with no arguments and its result is cast to Bitmap.
                bitmap = (Bitmap)getFrameMethod.invoke(object);

                releaseMethod.invoke(object);

            } catch (final SecurityException e) {
                logger
                                .v(
                                        "LocalThumbnailsFactory",
                                        "Exception caught when trying to retrieve thumbnail from mMediaMetadataRetriever");
            } catch (final NoSuchMethodException e) {
                logger
                                .v("LocalThumbnailsFactory",
                                        "NoSuchMethodException caught when trying to retrieve thumbnail from mMediaMetadataRetriever");
            } catch (final IllegalArgumentException e) {
                logger
                                .v("LocalThumbnailsFactory",
                                        "IllegalArgumentException caught when trying to retrieve thumbnail from mMediaMetadataRetriever");
            } catch (final InstantiationException e) {
                logger
                                .v("LocalThumbnailsFactory",
                                        "InstantiationException caught when trying to retrieve thumbnail from mMediaMetadataRetriever");
            } catch (final IllegalAccessException e) {
                logger
                                .v("LocalThumbnailsFactory",
                                        "IllegalAccessException caught when trying to retrieve thumbnail from mMediaMetadataRetriever");
            } catch (final InvocationTargetException e) {
                logger
                                .v("LocalThumbnailsFactory",
                                        "InvocationTargetException caught when trying to retrieve thumbnail from mMediaMetadataRetriever");
                // Logs the exception thrown inside the retriever call itself.
                logger.v("LocalThumbnailsFactory", "InvocationTargetException: %s",
                                new Object[] {e.getTargetException()});
                e.printStackTrace();
            }
        } else {
            logger.e("LocalThumbnailsFactory", "mCanUsemediaMetadataRetriever = false");
        }

        return bitmap;
    }
	
	/**
	 * Returns a bitmap scaled to exactly getMaxWidth by getMaxHeight and rotated by orientation,
	 * or null if no source yields one. Reflection failures while looking up the MediaStore classes
	 * are thrown to the caller, but a failure inside getThumbnail becomes a null result.
	 * scratchBuffer is passed on to decodeSampledUri.
	 */
	public final Bitmap createThumbnail(final Uri uri,
			long id, boolean isImage, String orientation, byte[] scratchBuffer) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, IllegalArgumentException,
			SecurityException, NoSuchFieldException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap myBitmap = null;
		Method getThumbnailsMethod = null;
		boolean shouldRotateBitmap = false;
		
        // For an image with both storages present and mounted, MediaStore is skipped and the
        // picture is decoded from the uri further down.
        if (isImage
                && storage.getPhoneStorageDirectory("LocalThumbnailsFactory", HandsetStorageDetectionReason.READ_ONLY_ACCESS) != null
                && storage.getExternalStorageDirectory("LocalThumbnailsFactory", HandsetStorageDetectionReason.READ_ONLY_ACCESS) != null
                && storage.getPhoneStorageState("LocalThumbnailsFactory", HandsetStorageDetectionReason.READ_ONLY_ACCESS)
                                .equalsIgnoreCase(Environment.MEDIA_MOUNTED)
                && storage.getExternalStorageState("LocalThumbnailsFactory", HandsetStorageDetectionReason.READ_ONLY_ACCESS)
                                .equals(Environment.MEDIA_MOUNTED)) {
            // With both storages mounted the picture thumbnail is decoded from the picture itself below
            shouldRotateBitmap = false;
            myBitmap = null;
        } else {
            // Matches getThumbnail(ContentResolver, long, int, BitmapFactory.Options), which both
            // the image and video thumbnail classes provide.
            final Class<?>[] paramTypes = {ContentResolver.class, long.class, int.class, BitmapFactory.Options.class};
            int kind;
            if (isImage) {
                getThumbnailsMethod = MediaStore.Images.Thumbnails.class.getMethod("getThumbnail", paramTypes);
                // Image thumbnails use the config's cache size as the kind argument and are marked
                // for rotation after scaling.
                kind = configHelper.getCacheSize();
                shouldRotateBitmap = true;
            } else {
                final Class<?> thumbClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
                getThumbnailsMethod = thumbClass.getMethod("getThumbnail", paramTypes);
                // The video kind is read from the static int field whose name the config supplies.
                kind = thumbClass.getField(configHelper.getVideoKindFieldName()).getInt(null);
            }
            final Object[] args = {this.context.getContentResolver(), id, kind, options};
            logger.d("LocalThumbnailsFactory", "getThumbnailsMethod.invoke>>");
            try {
                // getThumbnail is static, so it is invoked with a null target.
                myBitmap = (Bitmap) getThumbnailsMethod.invoke(null, args);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                myBitmap = null;
            }
            logger.d("LocalThumbnailsFactory", "<<getThumbnailsMethod.invoke");
        }
    	
        // Image fallback, taken when MediaStore was skipped or returned null. The sampled decode
        // is rotated here and shouldRotateBitmap is cleared, so it is not rotated again after
        // scaling.
        if (myBitmap == null && isImage) {
        	logger.d("LocalThumbnailsFactory", "createPictureThumbnail>>");
        	ContentResolver cr = context.getContentResolver();
        	
        	myBitmap = pictureHelper.decodeSampledUri(cr, uri, 
        					configHelper.getMaxWidth(), configHelper.getMaxHeight(), scratchBuffer);
        	if (myBitmap != null) {
        	    myBitmap = rotateBitmap(myBitmap, orientation);
        	}
        	
        	logger.d("LocalThumbnailsFactory", "<<createPictureThumbnail");
        	shouldRotateBitmap = false;
        }

		if (myBitmap != null) {
			// Scales to the exact configured size whatever the aspect ratio, then rotates
			// MediaStore image thumbnails. For example, with a 200x100 maximum and orientation 90
			// that path returns 100x200.
			myBitmap = Bitmap.createScaledBitmap(myBitmap, configHelper.getMaxWidth(), configHelper.getMaxHeight(), true);
	        if (shouldRotateBitmap && !"0".equals(orientation)) {
	            myBitmap = rotateBitmap(myBitmap, orientation);
	        }
		}

		try {
            // Looks up android.media.MiniThumbFile by name and invokes its static reset after
            // every thumbnail. Any failure is logged as a warning and the bitmap is still
            // returned.
            final Class<?> miniThumbFile = Class.forName("android.media.MiniThumbFile");
            final Method method = miniThumbFile.getMethod("reset");
            method.invoke(null);
        } catch (final ClassNotFoundException e) {
        	logger.w("LocalThumbnailsFactory", "e: %s", e);
        } catch (final SecurityException e) {
        	logger.w("LocalThumbnailsFactory", "e: %s", e);
		} catch (final NoSuchMethodException e) {
        	logger.w("LocalThumbnailsFactory", "e: %s", e);
		} catch (final IllegalArgumentException e) {
        	logger.w("LocalThumbnailsFactory", "e: %s", e);
		} catch (final IllegalAccessException e) {
        	logger.w("LocalThumbnailsFactory", "e: %s", e);
		} catch (final InvocationTargetException e) {
        	logger.w("LocalThumbnailsFactory", "e: %s", e);
        }

		return myBitmap;
	}
	

	/**
	 * Returns an ARGB_8888 square with sides of getMaxWidth, holding the center square of the
	 * video frame, or null if no frame was obtained. The source frame is recycled after drawing.
	 */
	public final Bitmap createSquareThumbnail(final String filePath) {
		final Bitmap bitmap = createVideoThumbnail(filePath);
		Bitmap finalSquareBitmap = null;
		if (bitmap != null) {
			finalSquareBitmap = Bitmap.createBitmap(configHelper.getMaxWidth(),
							configHelper.getMaxWidth(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(finalSquareBitmap);

			final int bw = bitmap.getWidth();
			final int bh = bitmap.getHeight();
            final int delta = Math.abs(bw - bh);

			// Crop the centered square of the frame
			int left, top, right, bottom;
			// Takes a square the size of the shorter side, centered on the longer one. A 1920x1080
			// frame has delta 840, giving left 420, right 1500, top 0 and bottom 1080, a 1080x1080
			// region.
			if (bw >= bh) {
                left = delta / 2;
                top = 0;
                right = left + bh;
                bottom = bh;
            } else {
                left = 0;
                top = delta / 2;
                right = bw;
                bottom = top + bw;
            }
			// Filtered, dithered drawing stretches the crop to fill the whole target square.
			canvas.drawBitmap(bitmap, new Rect(left, top, right, bottom), new Rect(0, 0,
							finalSquareBitmap.getWidth(), finalSquareBitmap.getHeight()),
							new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
			bitmap.recycle();
		}
		return finalSquareBitmap;
	}

    /**
     * A null bitmap, a null orientation or "0" returns the input unchanged. Otherwise orientation
     * is parsed as degrees, so a non-numeric string throws NumberFormatException; "90" turns a
     * 200x100 bitmap into a filtered 100x200 copy.
     */
    private static Bitmap rotateBitmap(Bitmap myBitmap, String orientation) {
        if (myBitmap != null && orientation != null && !orientation.equals("0")) {
            Matrix matrix = new Matrix();

            matrix.postRotate(Float.parseFloat(orientation));
            myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
        }
        return myBitmap;
    }
}
