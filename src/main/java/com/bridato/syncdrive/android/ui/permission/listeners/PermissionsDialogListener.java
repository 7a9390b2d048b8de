package com.bridato.syncdrive.android.ui.permission.listeners;

/** Told how the user answered the runtime permission dialogs. */
public interface PermissionsDialogListener {

    void onAllPermissionsGranted();

    void onAllPermissionsDenied();

    void onMandatoryPermissionDenied();

    void onSomeMandatoryPermissionDenied();

    void onPermissionsDialogCancelled();

    void onPermissionsDialogDismissed();
}
