/*
 * Asks the user to make this app the default SMS app and reports the outcome through the activity
 * result. onCreate shows the question dialog. The positive answer asks DefaultMessagingAppUtils to
 * switch the default and sets a flag; onResume then compares the current default SMS package with
 * this app's package and finishes with RESULT_OK or RESULT_CANCELED. The negative answer shows a
 * warning: its positive button asks the question again, and its negative button cancels and
 * finishes. The back key is swallowed, so the flow ends only through these buttons.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import javax.inject.Inject;

@SuppressLint("NewApi")
public class SetDefaultMessagingAppQuestionActivity extends BaseActivity {
    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;
    @Inject
    DialogFactory mDialogFactory;
    /**
     * Only the positive button sets this, so a resume that happens before the user answers does
     * not finish the activity.
     */
    boolean returnedFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips the question when the base activity reports that it is exiting.
        if (!isExiting()) {
            // Both branches pass the same title, the same button labels and the message with the
            // app name filled in; the resource flag only picks which branch builds them.
            if (getResources().getBoolean(R.bool.default_messaging_app_question_variant)) {
                String message = getString(R.string.default_messaging_app_question_message,
                        getString(R.string.app_name));
                showQuestionDialog(getString(R.string.default_messaging_app_question_title),
                        message, getString(R.string.default_messaging_app_question_positive),
                        getString(R.string.default_messaging_app_question_negative));
            } else {
                showQuestionDialog(getString(R.string.default_messaging_app_question_title),
                        getString(R.string.default_messaging_app_question_message,
                                getString(R.string.app_name)).toString(),
                        getString(R.string.default_messaging_app_question_positive),
                        getString(R.string.default_messaging_app_question_negative));
            }
        }
    }

    final void showQuestionDialog(String title, String message, String positive, String negative) {
        OnClickListener shouldSetPositiveListener = new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The switch's outcome is not known at this point, so the flag defers the check to
                // onResume, which runs when the user comes back to this activity.
                mDefaultMessagingAppUtils.setDefaultSmsApp(getApplicationContext(), getPackageName());
                returnedFromSettings = true;
            }
        };
        OnClickListener shouldSetNegativeListener = new OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Sets the result to canceled before the warning appears, so any finish from this
                // point on reports cancellation unless onResume later sets RESULT_OK.
                setResult(Activity.RESULT_CANCELED);
                final DialogDetails alertDetails = new DialogDetails(SetDefaultMessagingAppQuestionActivity.this,
                        MessageType.WARNING,
                        getString(R.string.default_messaging_app_warning_title),
                        getString(R.string.default_messaging_app_warning_message),
                        getString(R.string.default_messaging_app_warning_positive),
                        null,
                        getString(R.string.default_messaging_app_warning_negative),
                        null);
                alertDetails.setPositiveListener(new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Html.fromHtml turns any markup in the message into styled text, and
                        // toString keeps only its plain characters for the repeated question.
                        String message = Html.fromHtml(getString(R.string.default_messaging_app_question_message,
                                getString(R.string.app_name))).toString();
                        // Calling showQuestionDialog again builds fresh listeners, so the user can
                        // move between the question and the warning any number of times.
                        showQuestionDialog(getString(R.string.default_messaging_app_question_title), message,
                                getString(R.string.default_messaging_app_question_positive),
                                getString(R.string.default_messaging_app_question_negative));
                    }
                });
                alertDetails.setNegativeListener(new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
                // createAlertDialog is called on the class, not on the injected mDialogFactory
                // instance.
                AlertDialog adv = DialogFactory.createAlertDialog(alertDetails);
                adv.setOwnerActivity(SetDefaultMessagingAppQuestionActivity.this);
                adv.show();
            }
        };
        OnShowListener shouldSetOnShowListener = new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Nothing to do when the dialog is shown.
            }
        };
        AlertDialogUtil.showAlert(MessageType.WARNING, mDialogFactory,
                this, title, message, positive,
                shouldSetPositiveListener,
                negative, shouldSetNegativeListener, shouldSetOnShowListener, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(returnedFromSettings) {
            // equals is called on this app's own package name, so a null default package (no SMS
            // app set) gives false and RESULT_CANCELED rather than an exception.
            if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            // Finishes in both cases, so the caller always receives a result after the user
            // returns.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is consumed and does not close the question.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true marks the back key as handled, so the activity is not closed by it.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
