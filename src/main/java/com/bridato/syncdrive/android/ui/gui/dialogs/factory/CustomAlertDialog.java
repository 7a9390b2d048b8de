/*
 * A themed AlertDialog that inflates its own custom_dialog layout instead of the framework one.
 * The constructor injects its dependencies through the application. The overridden setters and the
 * extra checkbox setters only record values in fields, and onCreate reads those fields to fill the
 * title, message, link, detail, footer, checkbox and up to three DialogButtons slots, hiding what
 * was not set. Because values are applied only in onCreate, changes made after the dialog has been
 * created do not reach its views. Button clicks come back through onClick, which forwards to the
 * stored listener and then dismisses.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

import javax.inject.Inject;

public class CustomAlertDialog extends AlertDialog implements View.OnClickListener {

    @Inject
    protected ActivityLauncher mActivityLauncher;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    SpanTokensHelper mSpanTokensHelper;

    /**
     * -1 and null mean "not set"; onCreate checks each of these before touching the matching view.
     */
    protected int iconId = -1;
    protected Drawable icon = null;
    protected int titleId = -1;
    protected CharSequence title = null;
    protected int messageId = -1;
    protected CharSequence message = null;
    protected CharSequence headText = null;
    protected CharSequence bodyText = null;
    protected CharSequence linkText = null;
    protected CharSequence checkBoxText = null;
    protected boolean checkBoxChecked = false;
    protected TextView linkView = null;

    protected CharSequence positiveText = null;
    protected CharSequence negativeText = null;
    protected CharSequence neutralText = null;

    protected DialogInterface.OnClickListener positiveListener = null;
    protected DialogInterface.OnClickListener negativeListener = null;
    protected DialogInterface.OnClickListener neutralListener = null;

    protected CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

    protected DialogButtons buttons;
    protected Context context;

    /**
     * The cast of the application context requires it to be an InjectedApplication; any other
     * application class makes construction fail with ClassCastException.
     */
    public CustomAlertDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
        this.context = context;

        ((InjectedApplication) context.getApplicationContext()).inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_dialog);

        DialogTitle dialogTitle = (DialogTitle) findViewById(R.id.dialog_title);
        // When both a string and an id are set, the string wins because it is applied second; with
        // neither, the title view is hidden.
        if (titleId != -1) {
            dialogTitle.setTitle(titleId);
        }
        if (title != null) {
            dialogTitle.setTitle(title);
        }
        if (title == null && titleId == -1) {
            dialogTitle.setVisibility(View.GONE);
        }

        TextView message = (TextView) findViewById(R.id.dialog_message);
        if (messageId != -1) {
            message.setText(messageId);
        }
        if (this.message != null) {
            message.setText(this.message);
        }

        // link field find
        linkView = (TextView) findViewById(R.id.dialog_link);
        if (linkText != null && linkView != null) {
            SpanTokensHelper.enableLinkMovement(linkView);
            CharSequence clickableText = linkText;
            // SpanTokensHelper looks for the part of linkText marked by "##"; when it finds none,
            // the text is shown as it is, without styling or a click handler.
            String link = (String) SpanTokensHelper.extractBetweenTokens(clickableText, "##");
            if (!TextUtils.isEmpty(link)) {
                // The marked part gets the link colour, an underline and a click handler; whatever
                // the marked words say, a click runs the parent span's onClick first and then
                // opens the forgot-password URL from ApiConfigManager.
                clickableText = SpanTokensHelper.applySpansBetweenTokens(clickableText, "##", new ForegroundColorSpan(
                        context.getResources().getColor(R.color.dialog_link_text)), new UnderlineSpan(),
                        new CloseDialogClickableSpan(linkView) {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);

                        mActivityLauncher.openUrl(mApiConfigManager.getForgotPassword(), R.string.forgot_password, false);
                    }
                });
            }

            linkView.setText(clickableText);
            linkView.setVisibility(View.VISIBLE);
        }

        TextView head = (TextView) findViewById(R.id.dialog_detail);
        // The detail and footer views are made visible only when their text was set; otherwise
        // they keep the visibility the layout gives them.
        if (headText != null) {
            head.setText(headText);
            head.setVisibility(View.VISIBLE);
        }

        TextView body = (TextView) findViewById(R.id.dialog_footer);
        if (bodyText != null) {
            body.setText(bodyText);
            body.setVisibility(View.VISIBLE);
        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.dialog_checkbox);
        // The checkbox appears only when text was set, and it starts in checkBoxChecked, which
        // setCheckBoxText resets to false.
        if (checkBoxText != null) {
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checkBoxChecked);
            checkBox.setVisibility(View.VISIBLE);
            if (checkedChangeListener != null) {
                checkBox.setOnCheckedChangeListener(checkedChangeListener);
            }
        }

        buttons = (DialogButtons) findViewById(R.id.dialog_buttons);
        // A slot is filled only for non-empty text, and this dialog handles every slot's clicks,
        // so a button with a null listener still appears and simply dismisses.
        if (!TextUtils.isEmpty(positiveText)) {
            buttons.setFirstButton(positiveText, this);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            buttons.setThirdButton(negativeText, this);
        }
        if (!TextUtils.isEmpty(neutralText)) {
            buttons.setSecondButton(neutralText, this);
        }

        // On tablets a touch outside the dialog does not cancel it.
        if (mApiConfigManager.isTablet()) {
            setCanceledOnTouchOutside(false);
        }
        
    }

    @Override
    @Deprecated
    public void setIcon(int resId) {
        this.iconId = resId;
    }

    @Override
    @Deprecated
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        // Any other whichButton value is ignored; a later call for the same button replaces both
        // its text and its listener.
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                this.positiveText = text;
                this.positiveListener = listener;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.negativeText = text;
                this.negativeListener = listener;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                this.neutralText = text;
                this.neutralListener = listener;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // the DialogButtons slots that onCreate fills: first positive, third negative, second neutral
        if (v.getId() == R.id.first_button) {
            if (positiveListener != null) {
                // The which argument handed to each listener is the clicked view's id, not a
                // DialogInterface.BUTTON_ constant.
                positiveListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.third_button) {
            if (negativeListener != null) {
                negativeListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.second_button) {
            // The neutral listener also requires neutralText, although onCreate adds that slot
            // only when the text is non-empty.
            if (neutralText != null && neutralListener != null) {
                neutralListener.onClick(this, v.getId());
            }
        }
        // Dismisses after every button click, once the listener has returned, including when no
        // listener is set.
        dismiss();
    }

    public final void setCheckBoxText(CharSequence checkBoxText) {
        // A null text is ignored, so text once set cannot be cleared; a non-null text also
        // unchecks the box.
        if (null != checkBoxText) {
            this.checkBoxText = checkBoxText;
            /*initializing checked status */
            this.checkBoxChecked = false;
        }
    }

    public final void setCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // A null listener is ignored, so any earlier listener stays in place.
        if (null != checkedChangeListener) {
            this.checkedChangeListener = checkedChangeListener;
        }
    }
}
