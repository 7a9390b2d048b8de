/*
 * Draws a horizontal progress bar whose filled part is covered by a repeating diagonal stripe tile
 * that scrolls over time, with the rest filled by a background color. setProgress clamps the value
 * and animates displayProgress toward it over 100 ms. When that animation ends, an endlessly
 * repeating animator only triggers redraws, and onDraw derives the stripe offset from the system
 * clock. Drawing goes into a cached bitmap sized on the first draw, which is then copied onto the
 * view's canvas. The animator is cancelled when the view detaches and restarted when it attaches.
 */
package com.bridato.syncdrive.android.ui.gui.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.bridato.syncdrive.android.ui.R;

public class CandyStripeProgressBar extends View implements
        Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private Canvas canvas;
    private Bitmap cacheBitmap;
    private Paint fillPaint;
    private Bitmap stripeBitmap;
    private Paint stripePaint;
    private ValueAnimator animator;
    private Paint remainderPaint;
    private Paint bitmapPaint;
    /**
     * progress is the target value; displayProgress is the value actually drawn, and it trails
     * progress while an animation runs.
     */
    private int progress;
    private int displayProgress;
    private int max;
    /**
     * init sets both flags to true, and nothing in the class changes them afterwards.
     */
    private boolean striped = false;
    private boolean animationEnabled = false;
    private Context context;

    public CandyStripeProgressBar(Context context) {
        super(context);
        init(context);
    }

    public CandyStripeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CandyStripeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context=context;
        bitmapPaint = new Paint();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        stripePaint = new Paint();
        stripePaint.setStyle(Paint.Style.FILL);
        stripePaint.setAntiAlias(true);
        remainderPaint = new Paint();
        remainderPaint.setStyle(Paint.Style.FILL);
        remainderPaint.setColor(getColorCompat(R.color.candy_stripe_progress_background));
        animationEnabled = true;
        striped = true;
        progress = 0;
        max = 100;
        displayProgress = progress;
        int fillColor = getColorCompat(R.color.candy_stripe_progress_fill);
        fillPaint.setColor(fillColor);
        stripePaint.setColor(getColorCompat(R.color.candy_stripe_progress_stripe));
        stripeBitmap = null;
        cacheBitmap = null;
        canvas = null;
        invalidate();
        setProgress(progress);
        setMax(max);
    }

    public final void setProgress(int progress) {
        // Any value outside 0..max, including a negative one, becomes max: with max 100, both
        // setProgress(-5) and setProgress(150) show a full bar.
        if (progress >= 0 && progress <= max) {
            this.progress = progress;
        } else {
            this.progress = max;
        }
        if (animationEnabled) {
            clearAnimation();
            // cancelAnimator removes the listeners before it cancels, so the cancelled run's end
            // callback does not start the endless stripe animator.
            cancelAnimator();
            // The animation starts from the value currently drawn, so a change that arrives
            // mid-animation continues from there; for example, displayed 40 with a new target of
            // 80 animates 40 to 80 over 100 ms, decelerating.
            animator = ValueAnimator.ofFloat(displayProgress, this.progress);
            animator.setDuration(100);
            animator.setRepeatCount(0);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(this);
            animator.addListener(this);
            animator.start();
        } else {
            displayProgress = progress;
            invalidate();
        }
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animationEnabled) {
            // Detaching cancelled the animator, so attaching starts the progress animation again,
            // which in turn leads to the stripe animator.
            setProgress(progress);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        // Before layout the size is zero, and Bitmap.createBitmap rejects zero dimensions, so
        // nothing is drawn yet.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The cache bitmap and its canvas are created once, at the size of the first draw, and
        // reused on every later draw.
        if (cacheBitmap == null) {
            cacheBitmap = Bitmap.createBitmap((int) width, (int) height,
                    Bitmap.Config.ARGB_8888);
        }
        if (this.canvas == null) {
            this.canvas = new Canvas(cacheBitmap);
        }
        // For example, displayProgress 30 with max 100 and width 400 gives 120 px.
        final int progressWidth = (int) (displayProgress / (float) max * width);
        final float offset;
        if (striped && animationEnabled) {
            // The offset cycles every 250 ms from 0 up to just under twice the height; with height
            // 20 and 125 ms into the cycle, it is 0.5 × 40 = 20 px.
            offset = (System.currentTimeMillis() % 250 / 250f) * (height * 2);
        } else {
            offset = 0f;
        }
        if (striped) {
            if (stripeBitmap == null) {
                // The tile is height px tall and twice height wide, so the loop below advances by
                // 2 × height per tile.
                stripeBitmap = generatePattern(stripePaint, fillPaint,
                        (int) height, 0f, (int) height *2);
            }
            // Tiles start at minus the offset so that the left edge stays covered as the pattern
            // shifts left; the last tile may extend past progressWidth.
            for (float i = 0 - offset; i < progressWidth; i += stripeBitmap
                    .getWidth()) {
                this.canvas.drawBitmap(stripeBitmap, i, 0, bitmapPaint);
            }

        } else {
            this.canvas.drawRect(0, 0, progressWidth, height, fillPaint);
        }
        // The remainder is drawn after the stripes, so it covers any part of the last tile that
        // extends past progressWidth.
        this.canvas.drawRect(progressWidth, 0, width, height, remainderPaint);
        final Bitmap mask = cacheBitmap;
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect mRect = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        mCanvas.drawBitmap(mask, mRect, mRect, paint);
        canvas.drawBitmap(result, 0, 0, bitmapPaint);


    }

    /**
     * Fills the tile with p1 and then draws a four-sided band with p2. With offset 0 and size h,
     * the corners are (h,0), (2h,0), (h,h) and (0,h), which gives one diagonal stripe per tile.
     * onDraw passes stripePaint as p1 and fillPaint as p2.
     */
    private static Bitmap generatePattern(Paint p1, Paint p2, int size,
                                          float offset, int patternWidth) {

        Bitmap b = Bitmap.createBitmap(patternWidth, size, Bitmap.Config.ARGB_8888);

// Create a canvas to draw on it
        Canvas c = new Canvas(b);

        Path path = new Path();

        c.drawRect(0, 0, size * 2 + (offset + size), size, p1);

        path.reset();
        path.moveTo(size, 0);
        path.lineTo(size * 2 + offset, 0);
        path.lineTo(offset + size, size);
        path.lineTo(0, offset + size);
        c.drawPath(path, p2);
        path.reset();
        path.close();

        return b;
    }

    public final void setMax(final int max) {
        // When the current progress exceeds the requested max, max is left unchanged.
        if (progress > max) {
        } else {
            this.max = max;
        }
        invalidate();
    }
    private int getColorCompat(final int color) {
        // Stays 0, which is a fully transparent color, if the resource lookup throws.
        int returnColor = 0;
        try {
            // From Android M on, getColor takes the theme; earlier versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                returnColor = context.getResources().getColor(color, context.getTheme());
            } else {
                returnColor = context.getResources().getColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnColor;
    }

    public final int getMax() {
        return max;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The animated float is truncated to a whole number before it is drawn.
        displayProgress = (int) (((Float) animator.getAnimatedValue()).floatValue());
        invalidate();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // After the progress animation ends, this starts an animator whose value stays 0 and
        // repeats forever. Its only job is to call invalidate on each frame, so the clock-based
        // stripe offset moves. It has no end listener, and it runs until setProgress or detaching
        // cancels it.
        if (striped && animationEnabled) {
            clearAnimation();
            animator = ValueAnimator.ofFloat(0, 0);
            animator.setDuration(100);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();

                }
            });
            animator.start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
