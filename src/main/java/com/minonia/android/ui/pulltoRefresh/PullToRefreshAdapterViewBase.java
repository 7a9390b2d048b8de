package com.minonia.android.ui.pulltoRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * Pull-to-refresh for an AbsListView: a pull down may start at the first item, a pull up at the
 * last one; an empty list allows both.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isReadyForPullDown() {
        final Adapter adapter = refreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (refreshableView.getFirstVisiblePosition() <= 1) {
            final View first = refreshableView.getChildAt(0);
            return first != null && first.getTop() >= refreshableView.getTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullUp() {
        final Adapter adapter = refreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        final int last = refreshableView.getCount() - 1;
        if (refreshableView.getLastVisiblePosition() >= last - 1) {
            final View lastView = refreshableView.getChildAt(
                    refreshableView.getLastVisiblePosition() - refreshableView.getFirstVisiblePosition());
            return lastView != null && lastView.getBottom() <= refreshableView.getBottom();
        }
        return false;
    }
}
