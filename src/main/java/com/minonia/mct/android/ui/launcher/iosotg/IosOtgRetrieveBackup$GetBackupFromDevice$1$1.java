package com.minonia.mct.android.ui.launcher.iosotg;

import android.util.Log;

/**
 * Watches the backup command's stdout for the end markers and the progress percentage.
 */
class IosOtgRetrieveBackup$GetBackupFromDevice$1$1 implements Shell$OnCommandLineListener {
    final IosOtgRetrieveBackup$GetBackupFromDevice$1 parent;

    IosOtgRetrieveBackup$GetBackupFromDevice$1$1(IosOtgRetrieveBackup$GetBackupFromDevice$1 parent) {
        this.parent = parent;
    }

    @Override
    public final void onLine(String line) {
        Log.e( "IosOtgRetrieveBackup", "BACKUP2 (stdout): " + line );
        // The success marker clears the busy flag and marks the backup as succeeded; the failure
        // marker only clears the busy flag.
        if (line.contains( this.parent.task.successMessage)) {
            this.parent.task.backup.backupBusy = false;
            this.parent.task.backup.backupSucceeded = true;
        }
        else if ( line.contains( this.parent.task.failureMessage)) {
            this.parent.task.backup.backupBusy = false;
        }
        else if ( line.contains( "[=" ) && line.contains(" ]") && line.contains("% Finished") ) {
            // this is a progress or completion message.  deal with it
            String progressString = null;
            // Takes the three characters before the last '%', e.g. "[=== ]  42% Finished" gives "
            // 42", which trims to 42. A single-digit value gives "  7", which trims to 7.
            progressString = line.substring( line.lastIndexOf('%') - 3 , line.lastIndexOf('%') );
            progressString = progressString.trim();
            if ( null != progressString )
                this.parent.task.backup.progress = Integer.parseInt( progressString );
        }
    }

    @Override
    public final void onCommandResult(int exitCode) {
        // If the shell session ends without either marker, the busy flag is still cleared, so the
        // waiting loop ends with backupSucceeded left false.
        this.parent.task.backup.runShell( "SU session has exited: exitCode " + exitCode );
        IosOtgRetrieveBackup.shell = null;
        this.parent.task.backup.backupBusy = false;
    }
}
