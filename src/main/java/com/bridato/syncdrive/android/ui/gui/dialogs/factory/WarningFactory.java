package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the intents of the warning screen (WarningActivity) from string resources; a warning can
 * make the application exit when it is closed.
 */
@Singleton
public class WarningFactory {

    private final Context mContext;

    @Inject
    public WarningFactory(Context context) {
        mContext = context;
    }

    public Intent createWarning(int title, int head, int body, boolean doExit) {
        Intent intent = new Intent(mContext, WarningActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("HEAD", head);
        intent.putExtra("BODY", body);
        intent.putExtra("DO_EXIT", doExit);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void showWarning(int title, int head, int body, boolean doExit) {
        mContext.startActivity(createWarning(title, head, body, doExit));
    }
}
