package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Callbacks invoked from the thread running retrieveBackup, not from the UI thread.
 */
public interface IosOtgRetrieveBackup$OnBackupResultListener
        extends IosOtgRetrieveBackup$OnBackupResultExitCodes {
    public void onMessage(int resultCode, String message);
    public void onProgress (int progress);
    public void onResult(int resultCode, String message);
    public void onDeviceId (String deviceName);
}
