/*
 * ViewPager whose swiping can be locked. While pagingLocked is true it consumes touches without
 * paging and never steals them from children; otherwise both calls go straight to ViewPager.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingLocked = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // only if paging is unlocked,
        // let the parent do the work
        return pagingLocked ? true : super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Returning false while locked leaves touches with the child views.
        return pagingLocked ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public int getCurrentItem() {
        return super.getCurrentItem();
    }
}
