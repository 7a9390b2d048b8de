/*
 * Records that the recommendation dialog was dismissed and calls finishIfDone, which closes the
 * screen if the transfer has also completed.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class RecommendationDismissListener implements DialogInterface.OnDismissListener {
    AbstractTargetTransferInProgressActivity activity;

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        activity.mLog.d(activity.getLogTag().toString(), "onDismiss@@");
        activity.dialogDismissed = true;
        activity.finishIfDone();

    }
}
