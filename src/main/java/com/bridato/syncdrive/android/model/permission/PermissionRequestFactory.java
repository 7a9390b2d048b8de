/*
 * Keeps the Resources object it is given and adds nothing to what PermissionConstant declares.
 */
package com.bridato.syncdrive.android.model.permission;

import android.content.res.Resources;

public class PermissionRequestFactory implements PermissionConstant {
    @SuppressWarnings("unused")
    Resources resources;

    public PermissionRequestFactory(Resources resources) {
        this.resources = resources;
    }

}
