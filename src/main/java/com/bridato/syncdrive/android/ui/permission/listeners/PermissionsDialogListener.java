package com.bridato.syncdrive.android.ui.permission.listeners;

/** Told how the user answered the runtime permission dialogs. */
public interface PermissionsDialogListener {

    void onAllPermissionsGranted2();

    void onAllPermissionsDenied();

    void onMandatoryPermissionDenied();

    void onSomeMandatoryPermissionDenied();

    void onPermissionsDialogCancelled();

    void onPermissionsDialogDismissed();
}
