/*
 * Turns taps on a TextView into a single callback. Any down or up touch that lands on a
 * ClickableSpan or ImageSpan is consumed, and the up event there calls onLinkClicked. Subclasses
 * supply only that callback. Every other MovementMethod hook is a no-op or reports the event as
 * unhandled, so there is no key, trackball or selection navigation. The spans' own click handlers
 * are never called by this class.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class SingleLinkClickMovementMethod implements MovementMethod {
    protected abstract void onLinkClicked();

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
    }

    @Override
    public boolean onGenericMotionEvent(TextView widget, Spannable text,
            MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(TextView widget, Spannable text, int keyCode,
            KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(TextView widget, Spannable text, int keyCode,
            KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
        return false;
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int direction) {
    }

    @Override
    public boolean onTrackballEvent(TextView widget, Spannable text,
            MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable text,
            MotionEvent event) {
        // Only down and up are examined here; any other action falls through to false.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. For a touch at x = 50 with total
            // left padding 10 and scrollX 5, the layout x is 50 - 10 + 5 = 45.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            boolean foundSpan = false;

            // A zero-length range at the offset returns the spans covering that character, and
            // image spans count as links too.
            ClickableSpan[] linkSpans = text.getSpans(off, off, ClickableSpan.class);
            foundSpan = linkSpans.length > 0;
            if (!foundSpan) {
                ImageSpan[] imageSpans = text.getSpans(off, off, ImageSpan.class);
                foundSpan = imageSpans.length > 0;
            }

            if (foundSpan) {
                if (action == MotionEvent.ACTION_UP) {
                    onLinkClicked();
                }
                // The down event is consumed as well, but only the up event triggers the callback.
                return true;
            }
        }
        return false;
    }
}
