package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Dialog;

/**
 * Built with a null context.
 */
public class DialogFactory$TransparentProgressDialog extends Dialog {
    protected DialogFactory$TransparentProgressDialog() {
        super(null);
    }
}
