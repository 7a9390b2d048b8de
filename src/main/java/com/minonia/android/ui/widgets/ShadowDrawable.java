package com.minonia.android.ui.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * Drawable that provides the shadow effect.
 * 
 *
 */
public class ShadowDrawable extends Drawable {
	/**
	 * Held weakly. Each piece is drawn only while its bitmap is still reachable.
	 */
	private WeakReference<Bitmap> topLeftCorner = new WeakReference<Bitmap>(null);
	private WeakReference<Bitmap> topRightCorner = new WeakReference<Bitmap>(null);
	private WeakReference<Bitmap> bottomEdge = new WeakReference<Bitmap>(null);
	private WeakReference<Bitmap> topEdge = new WeakReference<Bitmap>(null);
	
	private Drawable content;
	
	private boolean keepAspectRatio;
	private boolean bitmapMode;
	
	private int leftInset;
	private int rightInset;
	private int topInset;
	private int bottomInset;
	
	private Rect destRect = new Rect();
	private Rect sourceRect = new Rect();
	
	/**
	 * Draws this Drawable into the given Canvas.
	 * 
	 * @param canvas
	 * 			The canvas to draw into
	 */
	public void draw(Canvas canvas) {
		// These are reset on every draw because the bitmap branch below moves top to its crop
		// offset.
		sourceRect.top = 0;
		sourceRect.left = 0;
		
		int w, h, left = 0, top = 0, right = 0, bottom = 0;
		// Fits the content inside the bounds, keeping w:h, and centres it. For example, bounds
		// 200x100 with a 100x100 content give width 100, left 50, right 150. Without a fit, all
		// four stay 0 and setRectOrCopy uses the full bounds.
		if (keepAspectRatio && (w = content.getIntrinsicWidth()) > 0 && (h = content.getIntrinsicHeight()) > 0) {
			copyBounds(destRect);
			if (Math.abs((float) destRect.width() / destRect.height()) > (float) w / h) {
				left = destRect.left + (destRect.right - destRect.left - Math.abs(destRect.height() * w) / h) / 2;
				right = left + Math.abs(w * destRect.height()) / h;
				top = destRect.top;
				bottom = destRect.bottom;
			}
			else {
				left = destRect.left;
				right = destRect.right;
				top = destRect.top + (destRect.bottom - destRect.top - Math.abs(destRect.width() * h) / w) / 2;
				bottom = top + Math.abs(h * destRect.width()) / w;
			}
		}
		if (topLeftCorner.get() != null) {
			setRectOrCopy(destRect, left, top, right, bottom);
			sourceRect.right = topLeftCorner.get().getWidth();
			sourceRect.bottom = topLeftCorner.get().getHeight();

			destRect.top += topInset;
			// This bitmap is stretched over a strip leftInset wide along the left side, between
			// the top and bottom insets.
			destRect.right = destRect.left + leftInset;
			destRect.bottom -= bottomInset;

			canvas.drawBitmap(topLeftCorner.get(), sourceRect, destRect, null);
		}
		if (topRightCorner.get() != null) {
			setRectOrCopy(destRect, left, top, right, bottom);
			sourceRect.right = topRightCorner.get().getWidth();
			sourceRect.bottom = topRightCorner.get().getHeight();
			
			// This bitmap is stretched over a strip rightInset wide along the right side.
			destRect.left = destRect.right - rightInset;
			destRect.top += topInset;
			destRect.bottom -= bottomInset;

			canvas.drawBitmap(topRightCorner.get(), sourceRect, destRect, null);
		}
		if (topEdge.get() != null) {
			setRectOrCopy(destRect, left, top, right, bottom);
			sourceRect.right = topEdge.get().getWidth();
			sourceRect.bottom = topEdge.get().getHeight();
			
			destRect.left += leftInset;
			destRect.right -= rightInset;
			// This bitmap is stretched over a strip topInset high, between the left and right
			// insets.
			destRect.bottom = destRect.top + topInset;
			
			canvas.drawBitmap(topEdge.get(), sourceRect, destRect, null);
		}
		if (bottomEdge.get() != null) {
			setRectOrCopy(destRect, left, top, right, bottom);
			sourceRect.right = bottomEdge.get().getWidth();
			sourceRect.bottom = bottomEdge.get().getHeight();

			destRect.left += leftInset;
			destRect.right -= rightInset;
			// This bitmap is stretched over a strip bottomInset high, between the left and right
			// insets.
			destRect.top = destRect.bottom - bottomInset;
			
			canvas.drawBitmap(bottomEdge.get(), sourceRect, destRect, null);
		}
		if (content != null) {
			setRectOrCopy(destRect, left, top, right, bottom);
			if (bitmapMode && content instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) content).getBitmap();
				// Crops the bitmap vertically around its centre to match the destination's aspect
				// ratio, measured before the insets are applied. For example, a 200x100
				// destination gives a ratio of 0.5; with a 400x600 bitmap the band is 200 high,
				// from 200 to 400.
				double ratio = Math.abs((double) destRect.height() / destRect.width());
				int sourceWidth = bitmap.getWidth();
				int sourceHeight = bitmap.getHeight();
				int sourceViewHeight = (int) (ratio * sourceWidth);
				// Halves the leftover height. The result goes negative when the bitmap is shorter
				// than the band.
				sourceRect.top = (sourceHeight - sourceViewHeight) >> 1;
				sourceRect.left = 0;
				sourceRect.right = sourceWidth;
				sourceRect.bottom = sourceRect.top + sourceViewHeight;
				
				destRect.left += leftInset;
				destRect.top += topInset;
				destRect.right -= rightInset;
				destRect.bottom -= bottomInset;
				
				canvas.drawBitmap(bitmap, sourceRect, destRect, null);
			}
			else {
				// Other content is bounded inside the insets and draws itself.
				content.setBounds(destRect.left + leftInset, destRect.top + topInset,
						destRect.right - rightInset, destRect.bottom - bottomInset);
				content.draw(canvas);
			}
		}	
	}
	
	/**
	 * Set the rect to the given bounds, or to this drawable's bounds if the given ones are empty.
	 * 
	 * @param rect
	 * 			The rect to set
	 * @param left
	 *          The left bound for this drawable
	 * @param top
	 *          The top bound for this drawable
	 * @param right
	 *          The right bound for this drawable
	 * @param bottom
	 *          The buttom bound for this drawable
	 */
	private void setRectOrCopy(Rect rect, int left, int top, int right, int bottom) {
		// A zero right or bottom means no aspect fit was computed.
		if (right > 0 && bottom > 0) {
			rect.set(left, top, right, bottom);
		}
		else {
			copyBounds(rect);
		}
	}

	/**
	 * Alpha is ignored by this drawable.
	 * 
	 * @param i
	 * 			The alpha value
	 */
	public void setAlpha(int i) {}

	/**
	 * Color filters are ignored by this drawable.
	 * 
	 * @param colorFilter
	 * 			The color filter
	 */
	public void setColorFilter(ColorFilter colorFilter) {}

	/**
	 * Gets the opacity of the Drawable
	 */
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

}
