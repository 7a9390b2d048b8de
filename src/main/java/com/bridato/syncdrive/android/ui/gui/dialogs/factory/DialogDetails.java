/*
 * Value object describing one dialog request: the owning activity, a MessageType, texts, button
 * listeners and display flags. DialogFactory reads it through the getters to build either a
 * CustomAlertDialog or a support AlertDialog. When no title is given, the type supplies a default
 * title, and getIcon falls back to a drawable chosen by the type. The button listeners, the
 * icon-enabled flag and the handled flag can change after construction; the other values are fixed
 * by the constructor.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

import com.bridato.syncdrive.android.ui.R;

public class DialogDetails {
    private Activity activity;
    private MessageType type;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    private Drawable icon;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;
    private String checkBoxText;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private boolean cancelable = true;

    /**
     * createAlertDialog sets an icon only when this is true; createCustomAlertDialog does not read
     * it.
     */
    private boolean iconEnabled = false;
    /**
     * When true, createAlertDialog parses the message as HTML.
     */
    private boolean handled = false;
    
    /**
     * Every public constructor delegates here and passes null for both checkbox values, which are
     * stored as null.
     */
    private DialogDetails(Activity activity,
        MessageType type, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
        String negativeText, DialogInterface.OnClickListener negativeListener, String neutralText,String checkBoxText,
        CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.activity = activity;
        this.type = type;
        this.title = title;
        this.message = message;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
        this.neutralListener = negativeListener;
        this.checkBoxText = null;
        this.checkedChangeListener = null;
    }

    public DialogDetails(Activity activity, MessageType type, String title, String message, String positiveText,
            DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener,
            String neutralText, DialogInterface.OnClickListener neutralListener) {
        this(activity,
                type, title, message, positiveText,  positiveListener , negativeText, negativeListener, neutralText,null, null);
        // Replaces the neutral listener assigned by the delegated constructor with the caller's
        // own.
        this.neutralListener = neutralListener;
    }

    public DialogDetails(Activity activity, MessageType type, String title, String message, String positiveText,
            DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Neutral text is null here, so a CustomAlertDialog built from this shows no neutral slot.
        this(activity, type, title, message, positiveText, positiveListener,
                negativeText, negativeListener, null, null, null);
    }

    public DialogDetails(Activity activity, MessageType type, String title, String message, String positiveText,
            DialogInterface.OnClickListener positiveListener) {
        // Describes a positive button only; the negative and neutral texts and listeners are null.
        this(activity, type, title, message, positiveText, positiveListener, null, null, null, null, null);
    }

    public final Activity getActivity() {
        return activity;
    }

    public final String getTitle() {
        // An explicit title always wins. Otherwise ERROR, WARNING and INFORMATION map to string
        // resources, while SUCCESS and APPLICATION_MESSAGE fall to the default branch and throw
        // UnsupportedOperationException. A null type throws NullPointerException at the switch.
        if (title != null) {
            return title;
        }

        switch (type) {
            case ERROR:
                return activity.getString(R.string.dialog_title_error);
            case WARNING:
                return activity.getString(R.string.dialog_title_warning);
            case INFORMATION:
                return activity.getString(R.string.dialog_title_information);
            default:
                throw new UnsupportedOperationException("review DialogType");
        }
    }

    public final String getMessage() {
        return message;
    }

    public final Drawable getIcon() {
        // A set icon is returned first. Otherwise ERROR, WARNING and INFORMATION share the alert
        // drawable, and every one of the five current constants has its own case, so the default
        // branch is reached only by a constant not listed here.
        if (icon != null) {
            return icon;
        }

        switch (type) {
            case ERROR:
            case WARNING:
            case INFORMATION:
                return activity.getResources().getDrawable(R.drawable.dialog_icon_alert);
            case SUCCESS:
                return activity.getResources().getDrawable(R.drawable.dialog_icon_success);
            case APPLICATION_MESSAGE:
                return activity.getResources().getDrawable(R.drawable.dialog_icon_application);
            default:
                throw new UnsupportedOperationException("review DialogType");
        }
    }

    public final String getPositiveText() {
        return positiveText;
    }

    public final String getNeutralText() {
        return neutralText;
    }

    public final String getNegativeText() {
        return negativeText;
    }

    public final DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    public final DialogInterface.OnClickListener getNeutralListener() {
        return neutralListener;
    }

    public final DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    /**
     * Setting a listener to null makes createAlertDialog leave that button out.
     */
    public final void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public final void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public final void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }
    public final String getCheckBoxText() {
        return checkBoxText;
    }

    public final CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return checkedChangeListener;
    }
    
    public final void setIconEnabled(boolean enabled) {
        iconEnabled = enabled;
    }

    public final boolean isIconEnabled() {
        return iconEnabled;
    }
    
    public final boolean isHandled() {
        return handled;
    }

    public final void setHandled(boolean handled) {
        this.handled = handled;
    }

    /**
     * Selects the default title and icon in getTitle and getIcon.
     */
    public enum MessageType {

    	ERROR, WARNING, INFORMATION, SUCCESS, APPLICATION_MESSAGE
    }
}
