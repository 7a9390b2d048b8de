package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view for texts with links (e.g. the QR screen's help text).
 */
public class MCTCustomTextView extends TextView {

    public MCTCustomTextView(Context context) {
        super(context);
    }

    public MCTCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCTCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
