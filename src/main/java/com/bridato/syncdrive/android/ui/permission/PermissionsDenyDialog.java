package com.bridato.syncdrive.android.ui.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.bridato.syncdrive.android.ui.R;

/**
 * Told after a permission the app cannot work without was denied: explains it and offers to open
 * the app's system settings, where it can still be granted.
 */
public class PermissionsDenyDialog extends DialogFragment {

    public static final String TAG = "PermissionsDenyDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_deny_title)
                .setMessage(R.string.permission_deny_message)
                .setPositiveButton(R.string.permission_deny_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
