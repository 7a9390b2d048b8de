package com.minonia.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView whose shown transform is baseMatrix (fit into view) followed by suppMatrix (user zoom
 * and pan). Subclasses react to zoom through onScaleChanged.
 */
public abstract class AbstractZoomableImageView extends ImageView {

    /**
     * Base matrix fitting the bitmap into the view.
     */
    protected Matrix baseMatrix = new Matrix();

    /**
     * Supplementary matrix holding the user's zoom and scroll.
     */
    protected Matrix suppMatrix = new Matrix();

    protected Handler handler = new Handler();

    protected Runnable pendingRunnable = null;

    protected float maxScale = 2F;

    // Temporary buffer used for getting the display Matrix.
    protected final Matrix displayMatrix = new Matrix();

    // Temporary buffer used for getting the values out of a Matrix.
    protected final float[] matrixValues = new float[9];

    /**
     * These are -1 until the first layout. A bitmap set before then gets a negative ratio in
     * setImageBitmap, so maxScale is kept as it was.
     */
    protected int viewWidth = -1, viewHeight = -1;

    /* current rect areas of the ImageView and Bitmap */
    protected RectF bitmapRect = new RectF();
    protected RectF viewRect = new RectF();

    /**
     * the original bitmap
     */
    protected Bitmap bitmap;

    protected boolean needsInit = true;

    protected boolean fitCenter = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        try {
            returnValue = super.onTouchEvent(event);
        } catch (IllegalArgumentException ignoreAndBelieve) {
            // touch handling may throw IllegalArgumentException; ignore it
            return false;
        }
        return returnValue;
    }

    public AbstractZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;

        // The field is cleared before the run, so the runnable can queue another for the next
        // layout without running twice.
        if (pendingRunnable != null) {
            Runnable r = pendingRunnable;
            pendingRunnable = null;
            r.run();
        }

        if (this.bitmap != null) {

            // Example: a 1000x500 view and a 2000x2000 bitmap give scale min(0.5, 0.25) = 0.25, an
            // image of 500x500, deltaX 250 and deltaY 0. Small bitmaps are enlarged by the same
            // rule.
            if (!fitCenter) {
                // ******** default - no scale type found ********
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float scaleX = viewWidth / bitmap.getWidth();
                float scaleY = viewHeight / bitmap.getHeight();

                this.baseMatrix.reset();
                float scale = Math.min(scaleX, scaleY);
                baseMatrix.postScale(scale, scale);
                float deltaX = (viewWidth - bitmap.getWidth() * scale) / 2F;
                float deltaY = (viewHeight - bitmap.getHeight() * scale) / 2F;
                baseMatrix.postTranslate(deltaX, deltaY);
            } else {

                int dwidth = this.bitmap.getWidth();
                int dheight = this.bitmap.getHeight();
                int vwidth = this.getWidth();
                int vheight = this.getHeight();

                bitmapRect.set(0, 0, dwidth, dheight);
                // This branch never enlarges. A bitmap that fits is centered at its own size, e.g.
                // 200x100 in 400x300 gives dx 100 and dy 100.
                if (dwidth <= vwidth && dheight <= vheight) {
                    int dx = (vwidth - dwidth) / 2;
                    int dy = (vheight - dheight) / 2;
                    viewRect.set(dx, dy, dx + dwidth, dy + dheight);
                } else {

                    double scale;
                    double scaleX = (double) vwidth / (double) dwidth;
                    double scaleY = (double) vheight / (double) dheight;

                        scale = Math.min(scaleX, scaleY);

                    int dx = (vwidth - (int) (dwidth * scale)) / 2;
                    int dy = (vheight - (int) (dheight * scale)) / 2;
                    viewRect.set(dx, dy, (int) (dwidth * scale) + dx,
                            (int) (dheight * scale) + dy);
                }
                this.baseMatrix.setRectToRect(bitmapRect, viewRect,
                        Matrix.ScaleToFit.CENTER);
            }
            // suppMatrix is kept as is, so the user's zoom and pan survive a new layout.
            setImageMatrix(getDisplayMatrix());
        }
    }

    public final float getMaxScale() {
        return maxScale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Both flags are cleared here, so further down the zoom is always reset and the MATRIX
        // scale type applied.
        needsInit = false;
        fitCenter = false;
        super.setImageBitmap(bitmap);

        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }

        this.bitmap = bitmap;

        float max_scale = 2F;
        if (this.bitmap == null) {
            max_scale = 2F;
        } else {
            // The limit is three times the larger bitmap-to-view ratio, e.g. 4000x3000 in
            // 1000x1000 gives max(4, 3) * 3 = 12. The previous maxScale is the floor, so the limit
            // only grows.
            max_scale = Math.max(this.bitmap.getWidth() / (float) viewWidth,
                    this.bitmap.getHeight() / (float) viewHeight) * 3;
            if (max_scale < maxScale)
                max_scale = maxScale;
        }
        this.maxScale = max_scale;

        if (fitCenter && !needsInit) {
            setScaleType(ImageView.ScaleType.CENTER);
        } else {
            suppMatrix.reset();
            setImageMatrix(getDisplayMatrix());
            setScaleType(ImageView.ScaleType.MATRIX);
        }
    }

    /**
     * Returns the base matrix combined with the supplementary matrix.
     * 
     * @return The combined display matrix.
     */
    private Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * Gets the Bitmap rectangle and applies the display matrix on it.
     * 
     * @return the rectangle in its new position, or null without a bitmap
     */
    private RectF getDisplayRect() {
        if (bitmap != null) {
            Matrix matrix = getDisplayMatrix();
            RectF displayRect = new RectF(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            matrix.mapRect(displayRect);
            return displayRect;
        } else {
            return null;
        }
    }

    /**
     * @return the scale
     */
    public final float getScale() {
        // Only the x scale is read. zoomTo always scales both axes equally, and 1 means no user
        // zoom.
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Both axes are always corrected, whatever the arguments.
     */
    private void ensureInBounds(boolean horizontal, boolean vertical) {
        if (bitmap != null) {
            RectF rect = getFitOffset(true, true);
            if (rect.left != 0 || rect.top != 0) {
                translate(rect.left, rect.top);
            }
        }
    }

    /**
     * Computes the offset that moves the bitmap back into the view.
     * 
     * @return the offset in left (x) and top (y)
     */
    protected final RectF getFitOffset(boolean horizontal, boolean vertical) {
        // The RectF carries two offsets: left is x and top is y; right and bottom stay 0.
        if (bitmap == null) {
            return new RectF(0, 0, 0, 0);
        } else {
            float deltaX = 0, deltaY = 0;
            RectF drawableRect = getDisplayRect();

            float height = drawableRect.height();
            float width = drawableRect.width();

            if (vertical) {
                int screenHeight = getHeight();
                // A side smaller than the view is centered, e.g. height 300 in 500 with top 50
                // gives deltaY = 100 - 50 = 50. A larger side only has its edge gap closed.
                if (height < screenHeight) {
                    deltaY = (screenHeight - height) / 2 - drawableRect.top;
                } else if (drawableRect.top > 0) {
                    deltaY = -drawableRect.top;
                } else if (drawableRect.bottom < screenHeight) {
                    deltaY = getHeight() - drawableRect.bottom;
                }
            }

            if (horizontal) {
                int screenWidth = getWidth();
                if (width < screenWidth) {
                    deltaX = (screenWidth - width) / 2 - drawableRect.left;
                } else if (drawableRect.left > 0) {
                    deltaX = -drawableRect.left;
                } else if (drawableRect.right < screenWidth) {
                    deltaX = screenWidth - drawableRect.right;
                }
            }
            return new RectF(deltaX, deltaY, 0, 0);
        }
    }

    /**
     * Translates the matrix by an offset.
     * 
     * @param deltaX Delta x offset
     * @param deltaY Delta y offset
     */
    private void translate(float deltaX, float deltaY) {
        suppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getDisplayMatrix());
    }

    /**
     * Zooms to the specified scale, around the focal point given.
     * 
     * @param scale the targeted scale
     * @param focalX the x focal point to zoom around
     * @param focalY the y focal point to zoom around
     */
    protected final void zoomTo(float scale, float focalX, float focalY) {
        // Clip to maxim scale
        float c_scale = scale > maxScale ? maxScale : scale;

        // scale up by a factor of
        float s = c_scale / getScale();

        // center viewpoint
        suppMatrix.postScale(s, s, focalX, focalY);
        // s is relative to the current scale, so the result lands on c_scale, e.g. current 2 and
        // target 3 give s = 1.5. Only the upper bound is clamped.
        setImageMatrix(getDisplayMatrix());
        onScaleChanged(getScale());
        // The listener sees the new scale before any pan correction; translating does not change
        // the scale.
        ensureInBounds(true, true);
    }

    /**
     * Called when the zoom level changes
     */
    protected abstract void onScaleChanged(float scale);

    /**
     * moves the picture by x and y
     */
    public final void scrollBy(float x, float y) {
        scrollByClamped(x, y);
    };

    /**
     * Scrolls the specified xDelta and yDelta.
     * 
     * @param xDelta the x delta
     * @param yDelta the y delta
     */
    protected final void scrollByClamped(float xDelta, float yDelta) {
        RectF drawableRect = getDisplayRect();
        RectF diffRect = new RectF(xDelta, yDelta, 0, 0);

        if (drawableRect != null) {
            float width = getWidth();
            float height = getHeight();

            // Don't allow the scroll to drag out top and left of the image
            if (drawableRect.top >= 0 && drawableRect.bottom <= height) {
                diffRect.top = 0;
            }
            if (drawableRect.left >= 0 && drawableRect.right <= width) {
                diffRect.left = 0;
            }

            // Also do not allow the drag to result in a state that would show
            // the user the top and left of the image when it's already
            // clipped
            if (drawableRect.top + diffRect.top >= 0
                    && drawableRect.bottom > height) {
                // Corrected offsets are truncated to whole pixels.
                diffRect.top = (int) (0 - drawableRect.top);
            }
            if (drawableRect.bottom + diffRect.top <= height - 0
                    && drawableRect.top < 0) {
                diffRect.top = (int) (height - 0 - drawableRect.bottom);
            }
            if (drawableRect.left + diffRect.left >= 0) {
                diffRect.left = (int) (0 - drawableRect.left);
            }
            if (drawableRect.right + diffRect.left <= width - 0) {
                diffRect.left = (int) (width - 0 - drawableRect.right);
            }
        }

        // Finally actually translate the matrix
        translate(diffRect.left, diffRect.top);

        // On every release (such as in this method), ensure the image is still
        // within the bounds
        ensureInBounds(true, true);
    }

    /**
     * Cubic ease-out from 0 to end; start is not used. Example: time 150 of 300 gives end * (1 -
     * 0.125) = 0.875 * end, and time equal to duration gives end.
     */
    public static float easeOut(float time, float start, float end, float duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + 0;
    }

    /**
     * Animate scroll
     */
    protected final void animateScrollTo(final float x, final float y, float duration) {
        // This always runs for 300 ms, whatever the duration argument.
        final long startTime = System.currentTimeMillis();
        final float durationF = 300;
        handler.post(new Runnable() {
            private float lastX = 0;
            private float lastY = 0;

            public void run() {
                float t = Math.min(durationF, System.currentTimeMillis()
                        - startTime);

                float deltaX = easeOut(t, 0, x, durationF);
                float deltaY = easeOut(t, 0, y, durationF);
                // scrollByClamped is relative, so only the step since the last frame is applied.
                // Clamping can make the total travel differ from x and y.
                scrollByClamped(deltaX - lastX, deltaY - lastY);

                lastX = deltaX;
                lastY = deltaY;

                if (t < durationF) {
                    // It posts itself again on the same handler each frame until 300 ms have
                    // passed.
                    handler.post(this);
                } else {
                    // Adjust to top
                    RectF rect = getFitOffset(true, true);
                    if (rect.left != 0 || rect.top != 0) {
                        scrollBy(rect.left, rect.top);
                    }
                }
            }
        });
    }

    /**
     * Animate zoom to the given scale.
     * @param newScale , new scale
     * @param zoomCenterX , x coordinate
     * @param zoomCenterY , y coordinate
     * @param duration , unused
     */
    protected final void animateZoomTo(final float newScale, final float zoomCenterX, final float zoomCenterY, float duration) {
        final long startTime = System.currentTimeMillis();
        final float currentScale = getScale();
        // The scale changes in a straight line over a fixed 200 ms. Example: from 1 to 3 the step
        // is 0.01 per ms, so t = 100 gives 2. Each frame passes an absolute scale, so skipped
        // frames add no drift.
        final float scaleDelta = (newScale - currentScale) / 200;
        final float durationF = 200;
        handler.post(new Runnable() {
            public void run() {
                float t = Math.min(durationF, System.currentTimeMillis()
                        - startTime);
                float scale = currentScale + scaleDelta * t;
                zoomTo(scale, zoomCenterX, zoomCenterY);
                if (t < durationF) {
                    handler.post(this);
                }
            }
        });
    }

}
