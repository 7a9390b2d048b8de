/*
 * Turns an over-scroll delta reported for a pull-to-refresh view's content into a scroll of the
 * view itself. The two shorter entry points forward to applyOverscrollScroll with a zero bound, a
 * zero threshold and a scale of 1.0. Nothing moves if over-scroll is off, the mode is DISABLED,
 * the delta is zero or the event is a touch event. Once the position is back within fuzzyThreshold
 * of either edge, the view smooth-scrolls to 0.
 */
package com.minonia.android.ui.pulltoRefresh;

import android.annotation.TargetApi;
import android.view.View;

import com.minonia.android.ui.pulltoRefresh.PullToRefreshBase.Mode;

/**
 * Helper that applies over-scroll deltas to a PullToRefreshBase.
 */
@TargetApi(9)
final class OverscrollHelper {

    static void applyOverscroll(PullToRefreshBase<?> view, int deltaY,
                    int scrollY, boolean isTouchEvent) {
        applyOverscrollWithBounds(view, deltaY, scrollY, 0, isTouchEvent);
    }

    static void applyOverscrollWithBounds(PullToRefreshBase<?> view,
                    int deltaY, int scrollY, int maxScrollY,
                    boolean isTouchEvent) {
        applyOverscrollScroll(view, deltaY, scrollY, maxScrollY, 0, 1.0f,
                        isTouchEvent);
    }

    static void applyOverscrollScroll(PullToRefreshBase<?> view, int deltaY,
                    int scrollY, int maxScrollY, int fuzzyThreshold,
                    float scaleFactor, boolean isTouchEvent) {
        if (view.isOverScrollEnabled()) {
            final Mode mode = view.getMode();

            if (mode != Mode.DISABLED && !isTouchEvent && deltaY != 0) {
                // This is where the content would end up; for example, scrollY 0 plus deltaY -30
                // gives -30, which is past the top edge.
                final int newScrollY = (scrollY + deltaY);

                if (newScrollY < (0 - fuzzyThreshold)) {
                    // Check the mode supports the overscroll direction, and
                    // then move scroll
                    if (mode.canPullDown()) {
                        // Past the top, with getScrollY() 0, newScrollY -30 and scale 1.0, the
                        // view scrolls to -30, but only if the mode allows pulling down.
                        view.scrollTo(0,
                                        (int) ((view.getScrollY() + newScrollY) * scaleFactor));
                    }
                } else if (newScrollY > (maxScrollY + fuzzyThreshold)) {
                    // Check the mode supports the overscroll direction, and
                    // then move scroll
                    if (mode.canPullUp()) {
                        // Past the bottom, only the excess over maxScrollY is applied: newScrollY
                        // 130, maxScrollY 100 and getScrollY() 0 scroll the view to 30.
                        view.scrollTo(
                                        0,
                                        (int) ((view.getScrollY() + newScrollY - maxScrollY) * scaleFactor));
                    }
                } else if (Math.abs(newScrollY) <= fuzzyThreshold
                                || Math.abs(newScrollY - maxScrollY) <= fuzzyThreshold) {
                    // Means we've stopped overscrolling, so scroll back to 0
                    view.smoothScrollTo(0);
                }
            }
        }
    }

    static boolean isOverscrollAllowed(View view) {
        // Both OVER_SCROLL_ALWAYS and OVER_SCROLL_IF_CONTENT_SCROLLS count as allowed here.
        return view.getOverScrollMode() != View.OVER_SCROLL_NEVER;
    }
}
