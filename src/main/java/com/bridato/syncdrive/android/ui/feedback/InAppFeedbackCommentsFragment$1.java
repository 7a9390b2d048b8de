package com.bridato.syncdrive.android.ui.feedback;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.ui.R;

/**
 * Layout listener that resizes the footer around the soft keyboard. layoutCount counts layout
 * passes so the first ones are ignored.
 */
class InAppFeedbackCommentsFragment$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    int layoutCount;
    View rootView;
    InAppFeedbackCommentsFragment fragment;

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);

        // How far the visible frame stops short of the root view's height, taken as the keyboard
        // height.
        int heightDiff = rootView.getRootView().getHeight() - rect.bottom;
        View footer = rootView.findViewById(R.id.footer_layout);
        View bottomBar = rootView.findViewById(R.id.bottom_bar);
        View counterLayout = rootView.findViewById(R.id.char_counter);
        View headerLayout = rootView.findViewById(R.id.title_layout);
        fragment.mLog.debug(InAppFeedbackCommentsFragment.logTag, "keypadHeight = " + heightDiff);
        layoutCount++;

        // The action bar height is read from the theme, falling back to 0 if the theme does not
        // set it.
        TypedArray styledAttributes = fragment.getContext().getTheme()
                .obtainStyledAttributes(
                        new int[]{android.R.attr.actionBarSize});
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        int rootViewHeight = rootView.getRootView().getHeight();
        // Each pixel height, the action bar's size included, is turned into dp by dividing by
        // xdpi/160 and rounding. For example, at xdpi 320 a 1600
        // px root with no keyboard counts as 800.
        int commentsAreaHeight =
                Math.round(rootViewHeight
                        / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                        / 160))
                        - Math.round(heightDiff
                        / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                        / 160))
                        - Math.round(bottomBar.getHeight()
                        / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                        / 160))
                        - Math.round(counterLayout.getHeight()
                        / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                        / 160))
                        - Math.round(headerLayout.getHeight()
                        / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                        / 160)) -
                        Math.round(mActionBarSize
                        / (fragment.getContext().getResources().getDisplayMetrics().xdpi
                        / 160));

        // A gap of 200 px or less counts as keyboard closed, and only from the fourth layout pass
        // on. The result is multiplied by xdpi/160 to turn it back into pixels for the footer height.
        if (heightDiff <= 200 && layoutCount >= 4) {
            footer.getLayoutParams().height =
                    Math.round(commentsAreaHeight
                            *
                            (fragment.getContext().getResources()
                                    .getDisplayMetrics().xdpi / 160));
        } else {
            // Otherwise the comments block gets its vertical margins and the footer goes back to
            // its fixed 110dp height.
            RelativeLayout.LayoutParams commentsParams =
                    new RelativeLayout.LayoutParams(
                            fragment.commentsLayout.getLayoutParams());
            RelativeLayout.LayoutParams footerParams =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            fragment.dpToPixels(110));

            commentsParams.addRule(RelativeLayout.BELOW, R.id.header_layout);
            int marginb = (int) fragment.getResources().getDimension(
                    R.dimen.comments_vertical_margin);
            commentsParams.setMargins(0, marginb, 0, marginb);
            fragment.commentsLayout.setLayoutParams(commentsParams);

            footerParams.addRule(RelativeLayout.BELOW, R.id.comments_layout);
            footerParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
            fragment.footerLayout.setLayoutParams(footerParams);
            fragment.headerLayout.setAlpha(1.0f);
        }
    }
}
