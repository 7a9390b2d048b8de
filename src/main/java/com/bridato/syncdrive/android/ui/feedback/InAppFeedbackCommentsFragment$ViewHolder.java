package com.bridato.syncdrive.android.ui.feedback;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Holds the views of the row being built. Only one of checkBox or radioButton is filled, depending
 * on the feedback type.
 */
class InAppFeedbackCommentsFragment$ViewHolder {
    protected CheckBox checkBox;
    protected TextView label;
    protected MctRadioButton radioButton;
}
