package com.minonia.mct.android.ui.launcher.iosotg;

import android.util.Log;

/**
 * Watches stderr for the same success and failure markers that stdout is checked for.
 */
class IosOtgRetrieveBackup$GetBackupFromDevice$2 implements StreamGobbler$OnLineListener {
    final IosOtgRetrieveBackup$GetBackupFromDevice task;

    IosOtgRetrieveBackup$GetBackupFromDevice$2(IosOtgRetrieveBackup$GetBackupFromDevice task) {
        this.task = task;
    }

    @Override
    public final void onLine(String line) {
        Log.e( "IosOtgRetrieveBackup", "BACKUP2 (stderr): " + line );
        // The marker may arrive on stderr rather than stdout, so both listeners end the wait.
        if (line.contains(this.task.successMessage)) {
            this.task.backup.backupBusy = false;
            this.task.backup.backupSucceeded = true;
        } else if (line.contains(this.task.failureMessage)) {
            this.task.backup.backupBusy = false;
        }
    }
}
