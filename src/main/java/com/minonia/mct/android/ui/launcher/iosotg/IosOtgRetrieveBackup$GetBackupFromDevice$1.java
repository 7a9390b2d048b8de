package com.minonia.mct.android.ui.launcher.iosotg;

import java.util.List;

/**
 * Called once the shell has opened; it then queues the backup command sequence.
 */
class IosOtgRetrieveBackup$GetBackupFromDevice$1 implements Shell$OnCommandResultListener {
    final IosOtgRetrieveBackup$GetBackupFromDevice task;
    final String getBackupCmd;

    IosOtgRetrieveBackup$GetBackupFromDevice$1(IosOtgRetrieveBackup$GetBackupFromDevice task, String command) {
        this.task = task;
        this.getBackupCmd = command;
    }

    @Override
    public final void onCommandResult(int exitCode, List<String> waterfall) {
        // A non-zero exit code means the shell could not be opened; clearing the busy flag
        // releases the waiting loop with no success.
        if (exitCode != 0) {
            this.task.backup.backupBusy = false;
            this.task.backup.runShell("Error opening root shell: exitCode " + exitCode);
            IosOtgRetrieveBackup.shell = null;
        } else {
            // Order matters: set the library path, remove and recreate the backup directory, enter
            // it, then run the backup there.
            IosOtgRetrieveBackup.shell.addCommand(new String[]{this.task.exportLibPathCmd,
                    this.task.rmCmd,
                    this.task.mkdirCmd,
                    this.task.cdCmd,
                    "pwd", this.getBackupCmd},
                    1, new IosOtgRetrieveBackup$GetBackupFromDevice$1$1(this) );
        }
    }
}
