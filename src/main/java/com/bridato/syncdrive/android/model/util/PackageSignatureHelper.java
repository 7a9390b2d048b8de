/*
 * Singleton that only keeps the Context supplied by injection and declares no other operations.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PackageSignatureHelper {

    private final Context context;

    @Inject
    public PackageSignatureHelper(Context context) {
        this.context = context;
    }

}
