/*
 * Makes a relative layout checkable: its checked flag is pushed to each directly Checkable child
 * and reflected in the drawable state, so backgrounds can show the checked look.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final String logTag = CheckableRelativeLayout.class.getSimpleName() + " - ";

    private static final int[] checkedStateSet = {
            android.R.attr.state_checked
    };

    private boolean checked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged into the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }


    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing, so children and drawables are only updated on a
        // real change.
        if (this.checked != checked) {
            this.checked = checked;
            for (int i=0, count=getChildCount(); i < count; i++) {
                final View child = getChildAt(i);
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(this.checked);
                }
            }
            // Rebuilds the drawable state through onCreateDrawableState to add or drop
            // state_checked.
            refreshDrawableState();
        }
    }

    public interface OnCheckedChangeListener {
    }
}
