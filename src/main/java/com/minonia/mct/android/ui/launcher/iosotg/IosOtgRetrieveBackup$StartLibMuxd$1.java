package com.minonia.mct.android.ui.launcher.iosotg;

import java.util.List;

/**
 * After the shell opens, stops any running daemon before starting a new one.
 */
class IosOtgRetrieveBackup$StartLibMuxd$1 implements Shell$OnCommandResultListener {
    final IosOtgRetrieveBackup$StartLibMuxd muxd;
    final String startCmd;
    final String stopCmd;

    IosOtgRetrieveBackup$StartLibMuxd$1(IosOtgRetrieveBackup$StartLibMuxd muxd, String startCmd, String stopCmd) {
        this.muxd = muxd;
        this.startCmd = startCmd;
        this.stopCmd = stopCmd;
    }

    @Override
    public final void onCommandResult(int exitCode, List<String> waterfall) {
        // If the shell fails to open, the flags are set to failed and the busy flag is cleared, so
        // retrieveBackup gives up.
        if (exitCode != 0) {
            this.muxd.backup.muxdBusy = false;
            this.muxd.backup.muxdStarted = false;
            this.muxd.backup.muxdStopping = false;
            this.muxd.backup.muxdFailed = true;
            this.muxd.backup.runShell("Error opening root shell: exitCode " + exitCode);
            IosOtgRetrieveBackup.shell = null;
        } else {
            this.muxd.backup.runShell("ROOT SHELL session has started: execute: " + this.startCmd);
            // The library path must be exported first so that the bundled libraries resolve for
            // both the stop and the start commands.
            IosOtgRetrieveBackup.shell.addCommand(new String[]{this.muxd.exportLibPathCmd,
                                                    this.stopCmd,
                                                    this.startCmd},
                                                1, new IosOtgRetrieveBackup$StartLibMuxd$1$1(this) );
        }
    }
}
