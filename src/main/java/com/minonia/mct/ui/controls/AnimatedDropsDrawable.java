/*
 * Animates filled circles and ovals that travel from a left bitmap toward a right bitmap beside a
 * centred base bitmap on a white patch. The first draw call lays out the bitmap rects from the
 * drawable's bounds. Each later call advances a frame counter, steps the shared radius and the
 * oval rects through drawLeftDrop and drawRightDrop, then paints the background and bitmaps. Draw
 * keeps itself going by posting a main-looper runnable that calls invalidateSelf after the step
 * delay, until stop clears running. measureDrops runs once in the constructor and sets the
 * per-frame drift that both oval helpers use.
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

public class AnimatedDropsDrawable extends Drawable {

	/**
	 * Pixel offsets of the base bitmap inside the bounds, set on the first draw and -1 until then.
	 */
	private int top = -1;
	private int left = -1;

	/**
	 * Incremented at the start of each draw; the frame-57 branch returns it to 0, so the next draw
	 * is frame 1.
	 */
	private int frame;
	private boolean running = true;
	private boolean initialized = false;
	/**
	 * Latched by drawLeftDrop to the first frame its oval centre reaches the right bitmap's
	 * centre; it then fixes the radius of the circle drawn there.
	 */
	private int dropStartFrame = 0;
	/**
	 * Radius of the one pulsing circle, shared by both phases: the value left over from the left
	 * phase carries into the right circle at frame 27.
	 */
	private float radius = 0;

	/**
	 * Drift bases for the ovals: measureDrops gives both the same doubled pixel span, and
	 * leftSieze/5 and rightSieze/7 are added to the oval lefts on each drift frame.
	 */
	private int leftSieze;
	private int rightSieze;
	/**
	 * Oval restarts so far in this cycle; each restart scales the next oval's size, and both reset
	 * at frame 57.
	 */
	private int leftSteps = 0;
	private int rightSteps = 0;

	private int delay;
	private int color;
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	private Bitmap baseBitmap;
	private Paint fillPaint;
	private Paint backgroundPaint;
	private Handler handler = new Handler(Looper.getMainLooper());;
	private float scale = 1f;
	private int totalHeight = 0;
	
	private Runnable frameRunnable = new Runnable() {
		public void run() {
			invalidateSelf();
		}
	};

	/**
	 * Allocated once and mutated on each draw; contentRect is rewritten as the full-size source
	 * rect of each bitmap in turn.
	 */
	private Rect contentRect = new Rect();
	private Rect leftRect = new Rect();
	private RectF leftDropRect = new RectF();
	private Rect rightRect = new Rect();
	private RectF rightDropRect = new RectF();
	private Rect baseRect = new Rect();
	/**
	 * White patch: the base rect widened by 12.2*scale px on each side, e.g. left 150 at scale 2
	 * gives 125.6, cast to 125.
	 */
	private Rect bounds = new Rect();

	public AnimatedDropsDrawable(Bitmap left, Bitmap right, Bitmap base, int stepDelay, int stepColor, float canvasScale) {
		leftBitmap = left;
		rightBitmap = right;
		baseBitmap = base;
		delay = stepDelay;
		color = stepColor;
		scale = canvasScale;
		fillPaint = new Paint();
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setDither(true);
		fillPaint.setAntiAlias(true);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		measureDrops();
		// Depends only on the bitmaps, not on bounds, so it is valid straight after construction.
		totalHeight = baseBitmap.getHeight() + rightBitmap.getHeight();
	}
	
	/**
	 * Only blocks the next repost: a runnable already posted still invalidates once more, and that
	 * last draw posts nothing.
	 */
	public final void stop() {
		this.running = false;
	}

	/**
	 * Alpha and colour filters are ignored; fillPaint keeps the constructor colour.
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
		// Layout is computed once, from the bounds at the first draw, and is not redone if the
		// bounds change later.
		if (!initialized) {
			copyBounds(baseRect);
			// The base is centred within the bounds' size, measured from 0 rather than
			// bounds.left: 400x300 bounds with a 100x80 base give left 150 and top 110.
			left = ((baseRect.right - baseRect.left) / 2 - baseBitmap.getWidth() / 2);
			top = ((baseRect.bottom - baseRect.top) / 2 - baseBitmap.getHeight() / 2);
			baseRect.top = top;
			baseRect.left = left;
			baseRect.right = baseRect.left + baseBitmap.getWidth();
			baseRect.bottom = baseRect.top + baseBitmap.getHeight();
			bounds.set((int)(left - 12.2d * scale), top, (int)(baseRect.right + 12.2d * scale), baseRect.bottom);

			copyBounds(leftRect);
			// The left bitmap sits flush against the base's left edge at native size and is
			// centred vertically: bounds height 300 and bitmap height 60 add 120 to top.
			leftRect.top += (Math.abs(leftRect.height()) - Math.abs(leftBitmap.getHeight())) / 2;
			leftRect.left = left - Math.abs(leftBitmap.getWidth());
			leftRect.right = leftRect.left + Math.abs(leftBitmap.getWidth());
			leftRect.bottom = leftRect.top + Math.abs(leftBitmap.getHeight());

			copyBounds(rightRect);
			rightRect.top += (Math.abs(rightRect.height()) - Math.abs(rightBitmap.getHeight())) / 2;
			// The right bitmap mirrors the left one, starting at the base's right edge.
			rightRect.left = left + Math.abs(baseBitmap.getWidth());
			rightRect.right = rightRect.left + Math.abs(rightBitmap.getWidth());
			rightRect.bottom = rightRect.top + Math.abs(rightBitmap.getHeight());
			initialized = true;
		}

		// Each call advances one frame of a 57-frame cycle: the left drop swells,
		// drops travel to the right, the right drop swells and shrinks, then it resets.
		frame++;
		// Frames 1-8 grow the left circle by 1.7*scale each, reaching 13.6 at scale 1, and frame 9
		// takes one step back to 11.9.
		if (frame <= 8) {
			radius += 1.7d * scale;
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, fillPaint);
		} else if (frame == 9) {
			radius -= 1.7d * scale;
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, fillPaint);
		} else if (frame <= 26) {
			// The limit 12 is unscaled: at scale 1 the radius 11.9 stays put, while at scale 2 it
			// falls from 23.8 by 1.4 per frame down to 11.2.
			if (radius > 12) {
				radius -= 0.7d * scale;
			}
			// Left ovals restart on frames 10, 14, 18, 22 and 26; right ovals join from frame 22
			// and restart every 5 frames.
			drawLeftDrop(canvas, 10, 4, (int)(16.5d * scale), 0.95f, 0.9f);
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, fillPaint);
			if (frame >= 22) {
				drawRightDrop(canvas, 22, 5, (int)(9.5 * scale), 0.95f, 0.9f);
			}
		} else if (frame <= 42) {
			// Frame 30 is the last left restart, using the smaller 9.5 base size; from then on the
			// right circle grows by 0.48*scale per frame.
			if (frame <= 30) {
				drawLeftDrop(canvas, 10, 4, (int)(9.5 * scale), 0.95f, 0.9f);
			}
			drawRightDrop(canvas, 22, 5, (int)(9.5 * scale), 0.95f, 0.9f);
			if (frame >= 30) {
				radius += 0.48d * scale;
			}
			// From frame 27 the shared radius is drawn at the right bitmap's centre instead of the
			// left one.
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), radius, fillPaint);
		} else if (frame <= 48) {
			radius += 0.48d * scale;
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), radius, fillPaint);
		} else if (frame <= 56) {
			radius -= 1.7d * scale;
			canvas.drawCircle(rightRect.centerX(), rightRect.centerY(), radius, fillPaint);
		} else if (frame == 57) {
			// Frame 57 draws no circle and clears the step counts, the radius and both oval rects,
			// so the next call begins frame 1 with zero radius.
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
		// Source and destination rects have the same size, so every bitmap is drawn unscaled.
		contentRect.right = baseBitmap.getWidth();
		contentRect.bottom = baseBitmap.getHeight();
		// Painted after the shapes, so the white patch and the bitmaps cover any part of them
		// inside their rects; transparent bitmap pixels let the shapes show through.
		canvas.drawRect(bounds, backgroundPaint);
		canvas.drawBitmap(baseBitmap, contentRect, baseRect, null);

		contentRect.right = leftBitmap.getWidth();
		contentRect.bottom = leftBitmap.getHeight();
		canvas.drawBitmap(leftBitmap, contentRect, leftRect, null);

		contentRect.right = rightBitmap.getWidth();
		contentRect.bottom = rightBitmap.getHeight();
		canvas.drawBitmap(rightBitmap, contentRect, rightRect, null);

		// Each draw posts one invalidate after delay ms, which produces the next draw and with it
		// the next post.
		if (running) {
			handler.postDelayed(frameRunnable, delay);
		}
	}

	/**
	 * On restart frames, where (frame-startFrame) % modifier is 0, the oval is reset to the left
	 * centre with half-width dropSize*(1-leftSteps/10): at scale 1 that gives 16, 14, then 12 for
	 * steps 0-2. The oval is drawn only on the drift frames in between. Once its centre reaches
	 * the right centre, a circle of radius (28-dropStartFrame)*1.3 is drawn there instead, e.g.
	 * 10.4 if that first happened at frame 20.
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
			// Size is read before the move, so each drift frame multiplies width by widthFactor
			// and height by heightFactor while the oval stays centred on the left row.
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
	 * Restarts on frames 22, 27, 32, 37 and 42 with half-width dropSize*(1+rightSteps/20), e.g. 9,
	 * 9, 9, 10 for steps 0-3 at scale 1, centred rightSieze/2 left of the right centre. Unlike the
	 * left oval, it is also drawn on restart frames, and only while its centre has not passed the
	 * right centre.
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
		// A pixel of 0 is fully transparent and -1 is opaque white; the scan stops at the first
		// other pixel, which must lie on the centre row before the right edge.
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

		// Example: spans of 10 and 7 double to 20 and 14, then both become 20, so left ovals drift
		// 4 px and right ovals about 2.86 px per frame.
		if (rightSieze > leftSieze)
			leftSieze = rightSieze;
		else
			rightSieze = leftSieze;
	}

	public final int getTotalHeight() {
		return totalHeight;
	}
}
