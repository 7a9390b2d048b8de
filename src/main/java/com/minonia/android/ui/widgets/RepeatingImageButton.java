/*
 * Tracks a press through shared fields: a long click stores the start time, resets the count and
 * posts a runnable that calls fireRepeat and reposts itself every 400 ms while the button stays
 * pressed. Releasing the finger cancels pending runs and makes one last fireRepeat call with
 * lastRepeat true.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An image button that, after a long click, keeps repeating every 400 ms as long as the button is pressed.
 */
public class RepeatingImageButton extends ImageButton implements View.OnLongClickListener {

    /**
     * Nonzero only between a long click and the following release; zero means no repeat sequence
     * is active.
     */
    private long startTime;
    private int repeatCount;
    private RepeatListener listener;
    
    /**
     * Basic constructor
     * 
     * @param context
     * 			The context for the view
     * @param attrs
     * 			The attribute set
     */
    public RepeatingImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
        setOnLongClickListener(this);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();
        // Masking drops the pointer index bits so ACTION_UP still matches during multi-touch.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // Cancelling first keeps a queued repeat from running after the final call.
            removeCallbacks(repeater);
            if (startTime != 0) {
                fireRepeat(true);
                startTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    final void fireRepeat(final boolean lastRepeat) {
        if (listener != null) {
            SystemClock.elapsedRealtime();
            if (!lastRepeat) {
                repeatCount++;
            }
        }
    }

    private final Runnable repeater = new Runnable() {
        public void run() {
            fireRepeat(false);
            // Once the button is no longer pressed the runnable stops rescheduling itself.
            if (isPressed()) {
                postDelayed(this, 400);
            }
        }
    };

    @Override
    public boolean onLongClick(final View v) {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        // The first repeat runs on the next message-loop pass, without the 400 ms delay.
        post(repeater);
        // Returning true consumes the long click, so the release does not also fire a normal
        // click.
        return true;
    }
    
    public interface RepeatListener {
    }    
}
