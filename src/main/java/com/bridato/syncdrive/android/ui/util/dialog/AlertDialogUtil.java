package com.bridato.syncdrive.android.ui.util.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

public class AlertDialogUtil {

    /**
     * Builds the dialog details without an icon, creates the dialog through the factory and shows
     * it at once.
     */
    public static void showAlert(MessageType messageType, DialogFactory dialogFactory,
            Activity activity, String title, String text, String positiveButtonText,
            DialogInterface.OnClickListener posClickListener, String negativeButtonText,
            DialogInterface.OnClickListener negClickListener, final DialogInterface.OnShowListener listener,
            boolean modal) {
        DialogDetails dialog = new DialogDetails(activity, messageType, title, text,
                positiveButtonText, posClickListener, negativeButtonText, negClickListener);
        dialog.setIconEnabled(false);
        // The factory must return a support AlertDialog, otherwise this cast throws.
        AlertDialog mAlertDialog = (AlertDialog)dialogFactory.createAlertDialog(dialog);
        if (listener != null) {
            // Set before show() so that the listener fires for this showing.
            mAlertDialog.setOnShowListener(listener);
        }
        mAlertDialog.show();
    }

    public static void showDetails(DialogDetails dialog, DialogFactory dialogFactory) {
        AlertDialog mAlertDialog = (AlertDialog)dialogFactory.createAlertDialog(dialog);
        mAlertDialog.show();
    }
}
