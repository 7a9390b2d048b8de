/*
 * Dismisses the activity's overlay dialog if it is showing, and logs any exception, including one
 * from a null activity or dialog, instead of throwing it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

class OverlayDismissTask implements Runnable {
    AbstractTargetTransferInProgressActivity activity;

    public void run() {
        try {
            if (activity.overlayDialog.isShowing()) {
                activity.overlayDialog.dismiss();
            }
        } catch (Exception e) {
            activity.mLog.d(
                    activity.getLogTag().toString(),
                    "Exception while dismissing the overlayDialog : " + e.getMessage());
        }
    }
}
