/*
 * Checks runtime permissions; setAccountFilePath uses contactPermissions here and refuses to work
 * until every listed permission is granted.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class UtilsPermission {

    /**
     * check if the array of permissions have all been granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array yields true.
        for (String p: permissions) {
            if (ContextCompat.checkSelfPermission(context, p) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Contacts read and write plus phone state must all be granted.
     */
    public static final String[] contactPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
    };


}
