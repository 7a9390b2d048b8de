package com.bridato.syncdrive.android.model.permission;

import android.content.Context;

/** Injectable wrapper of the support library's permission check. */
public class ContextCompat {

    public int checkSelfPermission(Context context, String permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
