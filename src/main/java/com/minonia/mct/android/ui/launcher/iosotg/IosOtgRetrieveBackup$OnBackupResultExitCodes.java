package com.minonia.mct.android.ui.launcher.iosotg;

/**
 * Empty marker interface that the listener extends.
 */
interface IosOtgRetrieveBackup$OnBackupResultExitCodes {
}
