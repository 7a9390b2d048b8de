/*
 * Builds and shows dialogs from DialogDetails. The two static builders turn one DialogDetails into
 * either the app's CustomAlertDialog or a support-library AlertDialog. showDialog posts the show
 * call to the owner's UI thread and skips dialogs whose owner activity is missing or finishing.
 * The injected Log records those skips and any failures to show.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DialogFactory {

    final Log log;

    private final ToastFactory toastFactory;

    private String tag = null;

    private int defaultId = -1;

    @Inject
    public DialogFactory(Log log, ToastFactory toastFactory) {
        this.log = log;
        this.toastFactory = toastFactory;
    }

    /**
     * Copies every DialogDetails value into the dialog, nulls included. getTitle can throw here
     * for a SUCCESS or APPLICATION_MESSAGE request that has no explicit title.
     */
    public static CustomAlertDialog createCustomAlertDialog(DialogDetails dialogDetails) {
        CustomAlertDialog dialog = new CustomAlertDialog(dialogDetails.getActivity());
        dialog.setTitle(dialogDetails.getTitle());
        dialog.setMessage(dialogDetails.getMessage());

        dialog.setIcon(dialogDetails.getIcon());

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogDetails.getPositiveText(),
                dialogDetails.getPositiveListener());
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialogDetails.getNegativeText(),
                dialogDetails.getNegativeListener());
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, dialogDetails.getNeutralText(),
                dialogDetails.getNeutralListener());
        dialog.setCheckBoxText(dialogDetails.getCheckBoxText());
        dialog.setCheckedChangeListener(dialogDetails.getCheckedChangeListener());
        return dialog;
    }

   
    public final void showDialog(Activity owner, Dialog dialog) {
    	// With a null owner or dialog nothing is posted. The owner only supplies the UI thread;
    	// the skip check uses the dialog's own owner activity, which is null unless the dialog was
    	// created with an Activity context or given one through setOwnerActivity.
    	if (owner != null && dialog != null) {
    		owner.runOnUiThread(new Runnable() {

    			public void run() {
    				if (( dialog.getOwnerActivity() == null ) || dialog.getOwnerActivity().isFinishing()) {
    					log.d("DialogFactory", "showDialog ignored");
    					return;
    				}

    				// isShowing prevents a second show of the same dialog, and an exception from
    				// show is logged and dropped.
    				if (!dialog.isShowing()) {
    					try {
    						dialog.show();
                        } catch (Exception e) {
                            log.d("DialogFactory", "showDialog, exc: %s", new Object[]{e});
    					}
    				}
    			}
    		});
    	}
    }

    public static AlertDialog createAlertDialog(DialogDetails dialogDetails) {
        // setCancelable(false) below means neither the back key nor an outside touch closes this
        // dialog, and when no listener is set it has no buttons at all.
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogDetails.getActivity(), R.style.AlertDialogTheme);
        
        builder.setTitle(dialogDetails.getTitle());
        if (dialogDetails.isHandled()) {
            builder.setMessage(Html.fromHtml(dialogDetails.getMessage()));
        } else {
            builder.setMessage(dialogDetails.getMessage());
        }
        builder.setCancelable(false);

        if (dialogDetails.getIcon() != null && dialogDetails.isIconEnabled()) {
            builder.setIcon(dialogDetails.getIcon());
        }

        // A button is added only when its listener is set, so a text without a listener produces
        // no button, unlike CustomAlertDialog, which shows any non-empty text.
        if (dialogDetails.getPositiveListener() != null) {
            builder.setPositiveButton(dialogDetails.getPositiveText(),
                    dialogDetails.getPositiveListener());
        }
        if (dialogDetails.getNegativeListener() != null) {
            builder.setNegativeButton(dialogDetails.getNegativeText(),
                    dialogDetails.getNegativeListener());
        }
        if (dialogDetails.getNeutralListener() != null) {
            builder.setNeutralButton(dialogDetails.getNeutralText(),
                    dialogDetails.getNeutralListener());
        }
        return builder.create();
    }
    

    /**
     * Runs the same checks as the runnable in showDialog, as a named class; factory and dialog
     * must be assigned before run, or it throws NullPointerException.
     */
    static class ShowDialogRunnable implements Runnable {

    	DialogFactory factory;
    	Dialog dialog;
    	@Override
    	public void run() {
    		if(( dialog.getOwnerActivity() == null ) || dialog.getOwnerActivity().isFinishing()) {
    			factory.log.d("DialogFactory", "showDialog ignored");
    			return;
    		}

    		if (!dialog.isShowing()) {
    			try {
    				dialog.show();
    			} catch (Exception e) {
    				factory.log.d("DialogFactory", "showDialog, exc: %s", new Object[]{e});
    			}
    		}
    	}
    }

    public static class CustomProgressDialog extends ProgressDialog {
        protected CustomProgressDialog() {
            super(null);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The lookup runs after super.onCreate, where the framework dialog creates its
            // progress views.
            super.onCreate(savedInstanceState);
            try {
                // Hides the progress number view of the framework dialog
                Method setVisibilityMethod = TextView.class.getMethod("setVisibility", int.class);
                // getSuperclass is ProgressDialog only for an exact CustomProgressDialog; in a
                // further subclass it is CustomProgressDialog, which declares no mProgressNumber,
                // so nothing is hidden.
                Field[] fields = this.getClass().getSuperclass().getDeclaredFields();
                if (setVisibilityMethod != null && fields != null) {
                    for (Field field : fields) {
                        // The name match ignores case; the first matching field is hidden and the
                        // loop stops.
                        if ("mProgressNumber".equalsIgnoreCase(field.getName())) {
                            field.setAccessible(true);
                            TextView progressNumber = (TextView) field.get(this);
                            if (progressNumber != null) {
                                setVisibilityMethod.invoke(progressNumber, View.GONE);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is printed, and the dialog goes on with the number still
                // visible.
                e.printStackTrace();
            }
        }
    }

    public static class TransparentProgressDialog extends Dialog {
        protected TransparentProgressDialog() {
            super(null);
        }
    }
}
