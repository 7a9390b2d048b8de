package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

/**
 * A warning screen opened for a result: RESULT_OK when the user pressed its button, else
 * RESULT_CANCELED.
 */
public class WarningResultActivity extends WarningActivity {

    @Override
    protected boolean showOverflowMenu() {
        return true;
    }
}
