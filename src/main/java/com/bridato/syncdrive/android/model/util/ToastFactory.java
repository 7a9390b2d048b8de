package com.bridato.syncdrive.android.model.util;

import android.widget.Toast;

/**
 * Interface to create toast objects.
 */
public interface ToastFactory {

    /**
     * Create a toast
     */
    Toast makeToast(CharSequence message, int duration);

}
