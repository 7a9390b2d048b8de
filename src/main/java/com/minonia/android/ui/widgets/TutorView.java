package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One page of a tutorial, shown by a pager adapter.
 */
public class TutorView extends FrameLayout {

    public TutorView(Context context) {
        super(context);
    }

    public TutorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
