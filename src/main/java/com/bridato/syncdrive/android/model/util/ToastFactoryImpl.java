/*
 * Supplies toasts for the ToastFactory interface, built with the Context injected at construction,
 * so callers need no Context of their own.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.widget.Toast;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of {@link ToastFactory}
 *
 */
@Singleton
public class ToastFactoryImpl implements ToastFactory {

    private final Context context;

    @Inject
    public ToastFactoryImpl(Context context) {
        this.context = context;
    }

    @Override
    public final Toast makeToast(CharSequence message, int duration) {
        // Toast.makeText only builds the toast; the caller must call show for it to appear.
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }

}
