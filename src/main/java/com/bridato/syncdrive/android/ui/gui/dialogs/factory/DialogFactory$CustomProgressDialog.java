package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Built with a null context.
 */
public class DialogFactory$CustomProgressDialog extends ProgressDialog {
    protected DialogFactory$CustomProgressDialog() {
        super(null);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Hides the progress number view of the framework dialog
            Method setVisibilityMethod = TextView.class.getMethod("setVisibility", int.class);
            // Reflection looks up mProgressNumber on ProgressDialog. If the field is absent or any
            // reflection step fails, the trace is printed and the number stays visible.
            Field[] fields = this.getClass().getSuperclass().getDeclaredFields();
            if (setVisibilityMethod != null && fields != null) {
                for (Field field : fields) {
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
            e.printStackTrace();
        }
    }
}
