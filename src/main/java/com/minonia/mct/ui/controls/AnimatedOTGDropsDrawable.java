/*
 * Animates filled circles and ovals that travel from a left bitmap toward a right bitmap, with a
 * base bitmap centred between them and a stem bitmap stretched beneath the two side bitmaps. The
 * first draw lays out all four rects from the bounds, everything lifted 60*scale px. Each draw
 * then advances one frame through drawLeftDrop and drawRightDrop and paints the background and
 * bitmaps over the shapes. running starts false and no method here sets it, so draw never reposts
 * itself, and frames advance only when the drawable is redrawn from outside. measureDrops sets the
 * oval drift once, in the constructor.
 */
package com.minonia.mct.ui.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class AnimatedOTGDropsDrawable extends Drawable {

	private int top = -1;
	private int left = -1;

	/**
	 * Incremented at the start of each draw; the frame-57 branch sets it back to 0, so the
	 * following draw is frame 1.
	 */
	private int frame;
	private boolean running;
	private boolean initialized = false;
	/**
	 * Latched by drawLeftDrop to the first frame the left oval's centre reaches the right centre;
	 * it sets the radius of the circle drawn there.
	 */
	private int dropStartFrame = 0;
	
	/**
	 * Radius of the single pulsing circle; the value reached on the left carries over to the right
	 * circle at frame 27.
	 */
	private float radius = 0;

	/**
	 * Drift bases for the ovals, made equal by measureDrops; one fifth of leftSieze and one
	 * seventh of rightSieze are added per drift frame.
	 */
	private int leftSieze;
	private int rightSieze;
	/**
	 * Oval restarts in the current cycle, used to scale each new oval; both return to 0 at frame
	 * 57.
	 */
	private int leftSteps = 0;
	private int rightSteps = 0;

	private int delay;
	private int color;
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	private Bitmap baseBitmap;
	private Bitmap stemBitmap;
	private Paint fillPaint;
	private Paint backgroundPaint;
	/**
	 * A Handler on the main looper, so a posted frameRunnable calls invalidateSelf on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());;
	private float scale = 1f;
	private Runnable frameRunnable = new Runnable() {
		public void run() {
			invalidateSelf();
		}
	};

	/**
	 * Allocated once and mutated on each draw; contentRect serves as the full-bitmap source rect
	 * for each bitmap in turn.
	 */
	private Rect contentRect = new Rect();
	private Rect leftRect = new Rect();
	private RectF leftDropRect = new RectF();
	private Rect rightRect = new Rect();
	private RectF rightDropRect = new RectF();
	private Rect baseRect = new Rect();
	private Rect stemRect = new Rect();
	/**
	 * White patch spanning the base rect plus 12.2*scale px on each side.
	 */
	private Rect bounds = new Rect();

	public AnimatedOTGDropsDrawable(Bitmap left, Bitmap right, Bitmap base, Bitmap stem, int stepDelay, int stepColor, float canvasScale) {
		this.leftBitmap = left;
		this.rightBitmap = right;
		this.baseBitmap = base;
		this.stemBitmap = stem;
		this.delay = stepDelay;
		this.color = stepColor;
		this.scale = canvasScale;
		fillPaint = new Paint();
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setDither(true);
		fillPaint.setAntiAlias(true);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		measureDrops();
	}

	/**
	 * Alpha and colour filters are ignored; shapes always use the constructor colour.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void draw(Canvas canvas) {
		// Layout is taken from the bounds at the first draw only; later bounds changes are not
		// applied.
		if (!initialized) {
			copyBounds(baseRect);
			left = ((baseRect.right - baseRect.left) / 2 - baseBitmap.getWidth() / 2);
			// The base is centred in the bounds' size, then raised 60*scale: 400x400 bounds, a
			// 100x80 base and scale 2 give left 150 and top 160-120 = 40.
			top = ((baseRect.bottom - baseRect.top) / 2 - baseBitmap.getHeight() / 2) - ((int)(60f * scale));
			baseRect.top = top;
			baseRect.left = left;
			baseRect.right = baseRect.left + baseBitmap.getWidth();
			baseRect.bottom = baseRect.top + baseBitmap.getHeight();
			bounds.set((int)(left - 12.2d * scale), top, (int)(baseRect.right + 12.2d * scale), baseRect.bottom);

			copyBounds(leftRect);
			// Raised by the same 60*scale as the base and set 15*scale px beyond the base's left
			// edge; left 150, width 40 and scale 1.5 give 87.5, truncated to 87.
			leftRect.top += (((Math.abs(leftRect.height()) - Math.abs(leftBitmap.getHeight())) / 2 - ((int)(60f * scale))));
			leftRect.left = (int)(left - Math.abs(leftBitmap.getWidth()) - 15f * scale);
			leftRect.right = leftRect.left + Math.abs(leftBitmap.getWidth());
			leftRect.bottom = leftRect.top + Math.abs(leftBitmap.getHeight());

			copyBounds(rightRect);
			rightRect.top += ((Math.abs(rightRect.height()) - Math.abs(rightBitmap.getHeight())) / 2 - ((int)(60f * scale)));
			// Starts 14*scale px past the base's right edge, truncated once after the sum: left
			// 150, base 100 and scale 1.5 give 271.
			rightRect.left = (int)(left + Math.abs(baseBitmap.getWidth() + 14f * scale));
			rightRect.right = rightRect.left + Math.abs(rightBitmap.getWidth());
			rightRect.bottom = rightRect.top + Math.abs(rightBitmap.getHeight());

			// The stem spans below both side bitmaps, from the left centre to the right centre.
			copyBounds(stemRect);
			stemRect.top = leftRect.bottom;
			// The 3*scale and 9*scale margins set the width, so the stem is stretched horizontally
			// while its height stays native; side centres 107 and 291 at scale 1 give a 196 px
			// stem from 104 to 300.
			stemRect.left = leftRect.left + Math.abs(leftBitmap.getWidth()) / 2 - ((int)(3f * scale));
			stemRect.right = rightRect.left + Math.abs(rightBitmap.getWidth()) / 2 + ((int)(9f * scale));
			stemRect.bottom = stemRect.top + Math.abs(stemBitmap.getHeight());
			initialized = true;
		}

		// Each call advances one frame of a 57-frame cycle: the left drop swells,
		// drops travel to the right, the right drop swells and shrinks, then it resets.
		frame++;
		// Frames 1-8 grow the left circle by 1.7*scale each, to 13.6 at scale 1; frame 9 steps
		// back once, to 11.9.
		if (frame <= 8) {
			radius += 1.7d * scale;
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, fillPaint);
		} else if (frame == 9) {
			radius -= 1.7d * scale;
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, fillPaint);
		} else if (frame <= 26) {
			// The 12 threshold is not scaled: at scale 1 the radius holds at 11.9, while at scale
			// 2 it drops from 23.8 by 1.4 per frame to 11.2.
			if (radius > 12) {
				radius -= 0.7d * scale;
			}
			// Left ovals restart on frames 10, 14, 18, 22 and 26; right ovals begin at frame 22
			// and restart every 5 frames.
			drawLeftDrop(canvas, 10, 4, (int)(16.5d * scale), 0.95f, 0.9f);
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, fillPaint);
			if (frame >= 22) {
				drawRightDrop(canvas, 22, 5, (int)(9.5 * scale), 0.95f, 0.9f);
			}
		} else if (frame <= 42) {
			// Frame 30 gives the last left restart, with the 9.5 base size; from that frame the
			// right circle grows 0.48*scale per frame.
			if (frame <= 30) {
				drawLeftDrop(canvas, 10, 4, (int)(9.5 * scale), 0.95f, 0.9f);
			}
			drawRightDrop(canvas, 22, 5, (int)(9.5 * scale), 0.95f, 0.9f);
			if (frame >= 30) {
				radius += 0.48d * scale;
			}
			// From frame 27 the shared radius is drawn at the right bitmap's centre.
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), radius, fillPaint);
		} else if (frame <= 48) {
			radius += 0.48d * scale;
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), radius, fillPaint);
		} else if (frame <= 56) {
			radius -= 1.7d * scale;
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), radius, fillPaint);
		} else if (frame == 57) {
			// Frame 57 draws no circle and clears the counters, the radius and both oval rects, so
			// the next draw starts frame 1 with zero radius.
			leftSteps = 0;
			rightSteps = 0;
			radius = 0;
			frame = 0;
			leftDropRect.top = 0;
			leftDropRect.left = 0;
			leftDropRect.bottom = 0;
			leftDropRect.right = 0;
			rightDropRect.top = 0;
			rightDropRect.left = 0;
			rightDropRect.bottom = 0;
			rightDropRect.right = 0;
		}

		contentRect.top = 0;
		contentRect.left = 0;
		contentRect.right = baseBitmap.getWidth();
		contentRect.bottom = baseBitmap.getHeight();
		// Painted after the shapes, so the white patch and bitmaps cover the parts of them that
		// fall inside their rects.
		canvas.drawRect(bounds, backgroundPaint);
		canvas.drawBitmap(baseBitmap, contentRect, baseRect, null);

		contentRect.right = leftBitmap.getWidth();
		contentRect.bottom = leftBitmap.getHeight();
		canvas.drawBitmap(leftBitmap, contentRect, leftRect, null);

		contentRect.right = rightBitmap.getWidth();
		contentRect.bottom = rightBitmap.getHeight();
		canvas.drawBitmap(rightBitmap, contentRect, rightRect, null);

		// The stem is drawn last, over the side bitmaps and shapes wherever their rects overlap.
		contentRect.right = stemBitmap.getWidth();
		contentRect.bottom = stemBitmap.getHeight();
		canvas.drawBitmap(stemBitmap, contentRect, stemRect, null);

		if (running) {
			handler.postDelayed(frameRunnable, delay);
		}
	}

	/**
	 * A restart frame, where (frame-startFrame) % modifier is 0, recentres the oval on the left
	 * bitmap with half-width dropSize*(1-leftSteps/10), e.g. 16, 14, 12 at scale 1. The oval is
	 * drawn only on the drift frames between restarts. After its centre reaches the right centre,
	 * a circle of radius (28-dropStartFrame)*1.3 is drawn there instead.
	 */
	private void drawLeftDrop(Canvas canvas, int startFrame, int modifier, int dropSize, float widthFactor, float heightFactor) {
		if ((frame - startFrame) % modifier == 0) {
			float factor = 1 - ((float)leftSteps / 10f);
			int size = (int)(dropSize * factor);
			leftSteps++;
			leftDropRect.left = leftRect.centerX() - size;
			leftDropRect.right = leftDropRect.left + size * 2;
			leftDropRect.top = leftRect.centerY() - size * 0.9f;
			leftDropRect.bottom = leftDropRect.top + size * 2 * 0.9f;
		} else {
			// Width and half-height are read before moving, so each drift frame scales them by
			// widthFactor and heightFactor and keeps the oval centred vertically.
			float heightMeasure = Math.abs(leftDropRect.height()) / 2;
			float widthMeasure = Math.abs(leftDropRect.width());
			leftDropRect.left += (float)leftSieze / 5d;
			leftDropRect.top = leftRect.centerY() - heightMeasure * 0.9f;
			leftDropRect.right = leftDropRect.left + widthMeasure * widthFactor;
			leftDropRect.bottom = leftDropRect.top + heightMeasure * 2 * heightFactor;
		}

		if (leftDropRect.centerX() < rightRect.centerX()) {
			if (!(leftSteps > 0 && (frame - startFrame) % modifier == 0)) {
				canvas.drawOval(leftDropRect, fillPaint);
			}
		} else {
			if (dropStartFrame == 0) {
				dropStartFrame = frame;
			}
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), (28 - dropStartFrame) * 1.3f, fillPaint);
		}
	}

	/**
	 * Restarts on frames 22, 27, 32, 37 and 42 with half-width dropSize*(1+rightSteps/20), centred
	 * rightSieze/2 left of the right centre. It drifts rightSieze/7 px per frame and is drawn, on
	 * restart frames too, only while its centre has not passed the right centre.
	 */
	private void drawRightDrop(Canvas canvas, int startFrame, int modifier, int dropSize, float widthFactor, float heightFactor) {
		if ((frame - startFrame) % modifier == 0) {
			float factor = 1 + ((float)rightSteps / 20f);
			int size = (int)(dropSize * factor);
			rightSteps++;
			rightDropRect.left = rightRect.centerX() - rightSieze / 2 - size;
			rightDropRect.right = rightDropRect.left + size * 2;
			rightDropRect.top = rightRect.centerY() - size * 0.9f;
			rightDropRect.bottom = rightDropRect.top + size * 2 * 0.9f;
		} else {
			float heightMeasure = Math.abs(rightDropRect.height()) / 2;
			float widthMeasure = Math.abs(rightDropRect.width());
			rightDropRect.left += (float)rightSieze / 7d;
			rightDropRect.top = rightRect.centerY() - heightMeasure * 0.9f;
			rightDropRect.right = rightDropRect.left + widthMeasure * widthFactor;
			rightDropRect.bottom = rightDropRect.top + heightMeasure * 2 * heightFactor;
		}

		if (rightDropRect.centerX() <= rightRect.centerX()) {
			canvas.drawOval(rightDropRect, fillPaint);
		}
	}

	// Counts transparent or white pixels rightwards from each bitmap's centre;
	// both sides then use the larger doubled span.
	private void measureDrops() {
		int x = leftBitmap.getWidth() / 2;
		int y = leftBitmap.getHeight() / 2;
		// Pixels of 0 (transparent) and -1 (opaque white) are skipped; the centre row needs some
		// other pixel before the right edge for the scan to stop.
		while ((leftBitmap.getPixel(x, y) == 0 || leftBitmap.getPixel(x, y) == -1)) {
			x++;
			leftSieze++;
		}
		leftSieze *= 2;

		x = rightBitmap.getWidth() / 2;
		y = rightBitmap.getHeight() / 2;
		while ((rightBitmap.getPixel(x, y) == 0 || rightBitmap.getPixel(x, y) == -1)) {
			x++;
			rightSieze++;
		}
		rightSieze *= 2;

		// E.g. spans 10 and 7 double to 20 and 14, then both become 20: 4 px of left drift and
		// about 2.86 px of right drift per frame.
		if (rightSieze > leftSieze)
			leftSieze = rightSieze;
		else
			rightSieze = leftSieze;
	}
}
