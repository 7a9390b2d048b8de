package com.bridato.syncdrive.android.model.android.os;

/**
 * Injectable wrapper of android.text.TextUtils, so callers can be given another one in tests.
 */
public class TextUtils {

    public boolean isEmpty(CharSequence text) {
        return android.text.TextUtils.isEmpty(text);
    }

    public boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }
}
