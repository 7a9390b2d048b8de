package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A link inside a dialog's text: clicking it first clears the link's selection highlight in the
 * text view; subclasses then act on the click (and the dialog closes behind the page they open).
 */
public abstract class CloseDialogClickableSpan extends ClickableSpan {

    protected final View view;

    public CloseDialogClickableSpan(View view) {
        this.view = view;
    }

    @Override
    public void onClick(View widget) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spannable) {
            Selection.removeSelection((Spannable) ((TextView) view).getText());
        }
    }
}
