package com.minonia.android.ui.pulltoRefresh.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonia.android.ui.pulltoRefresh.PullToRefreshBase;
import com.minonia.common.components.android.uiwidgets.R;

/**
 * The header or footer shown while pulling: a label ("pull", "release", "refreshing") and a
 * spinner while refreshing.
 */
public class LoadingLayout extends FrameLayout {

    private final TextView label;
    private final ProgressBar progress;
    private final String pullLabel;
    private final String releaseLabel;
    private final String refreshingLabel;

    public LoadingLayout(Context context, PullToRefreshBase.Mode mode, TypedArray attrs) {
        super(context);
        final LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        label = new TextView(context);
        row.addView(progress);
        row.addView(label);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pullLabel = text(attrs, R.styleable.PullToRefresh_ptrPullLabel,
                context.getString(mode == PullToRefreshBase.Mode.PULL_UP_TO_REFRESH
                        ? R.string.ptr_pull_up_label : R.string.ptr_pull_down_label));
        releaseLabel = text(attrs, R.styleable.PullToRefresh_ptrReleaseLabel, context.getString(R.string.ptr_release_label));
        refreshingLabel = text(attrs, R.styleable.PullToRefresh_ptrRefreshingLabel,
                context.getString(R.string.ptr_refreshing_label));
        reset();
    }

    private static String text(TypedArray attrs, int index, String fallback) {
        String value = attrs == null ? null : attrs.getString(index);
        return value == null ? fallback : value;
    }

    public final void reset() {
        label.setText(pullLabel);
        progress.setVisibility(GONE);
    }

    public final void pullToRefresh() {
        label.setText(pullLabel);
    }

    public final void releaseToRefresh() {
        label.setText(releaseLabel);
    }

    public final void showRefreshing() {
        label.setText(refreshingLabel);
        progress.setVisibility(VISIBLE);
    }

    public final CharSequence getLabel() {
        return label.getText();
    }
}
