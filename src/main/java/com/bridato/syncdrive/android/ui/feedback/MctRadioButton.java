package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button of a single-choice feedback row. Unlike a plain radio button, a second tap on a
 * checked button clears it.
 */
public class MctRadioButton extends RadioButton {

    public MctRadioButton(Context context) {
        super(context);
    }

    public MctRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
