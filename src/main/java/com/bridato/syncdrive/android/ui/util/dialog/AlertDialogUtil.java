/*
 * Builds and shows alert dialogs through a DialogFactory, either from separate fields or from a
 * prepared DialogDetails.
 */
package com.bridato.syncdrive.android.ui.util.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

public class AlertDialogUtil {

    /**
     * Packs the arguments into a DialogDetails with its icon turned off, asks the factory for the
     * dialog and shows it. The show listener is attached only when one is given, and before show,
     * so it fires on the first display.
     */
    public static void showAlert(MessageType messageType, DialogFactory dialogFactory,
            Activity activity, String title, String text, String positiveButtonText,
            DialogInterface.OnClickListener posClickListener, String negativeButtonText,
            DialogInterface.OnClickListener negClickListener, final DialogInterface.OnShowListener listener,
            boolean modal) {
        DialogDetails dialog = new DialogDetails(activity, messageType, title, text,
                positiveButtonText, posClickListener, negativeButtonText, negClickListener);
        dialog.setIconEnabled(false);
        AlertDialog alertDialog = dialogFactory.createAlertDialog(dialog);
        if (listener != null) {
            alertDialog.setOnShowListener(listener);
        }
        alertDialog.show();
    }

    /**
     * Unlike showAlert, this keeps the icon setting exactly as the caller left it in the
     * DialogDetails.
     */
    public static void showDetails(DialogDetails dialog, DialogFactory dialogFactory) {
        AlertDialog alertDialog = dialogFactory.createAlertDialog(dialog);
        alertDialog.show();
    }
}
