package com.minonia.mct.android.ui.launcher.iosotg;

import android.util.Log;

/**
 * Reads libusbmuxdd's stdout to decide whether the daemon is up.
 */
class IosOtgRetrieveBackup$StartLibMuxd$1$1 implements Shell$OnCommandLineListener {
    final IosOtgRetrieveBackup$StartLibMuxd$1 parent;

    IosOtgRetrieveBackup$StartLibMuxd$1$1(IosOtgRetrieveBackup$StartLibMuxd$1 parent) {
        this.parent = parent;
    }

    @Override
    public final void onLine(String line) {
        Log.e("IosOtgRetrieveBackup", "MUXD (stdout): " + line);

        // A segfault marks the start as failed; the connected and already-running markers both
        // count as started.
        if ( line.contains( this.parent.muxd.segfaultMarker ) ) {
            this.parent.muxd.backup.muxdBusy = false;
            this.parent.muxd.backup.muxdStarted = false;
            this.parent.muxd.backup.muxdStopping = false;
            this.parent.muxd.backup.muxdFailed = true;
        }
        else if ( line.contains( this.parent.muxd.connectedMarker )) {
            this.parent.muxd.backup.muxdBusy = false;
            this.parent.muxd.backup.muxdStarted = true;
            this.parent.muxd.backup.muxdStopping = false;
            this.parent.muxd.backup.muxdFailed = false;
        }
        else if ( line.contains( this.parent.muxd.alreadyRunningMarker )) {
            this.parent.muxd.backup.muxdBusy = false;
            this.parent.muxd.backup.muxdStarted = true;
            this.parent.muxd.backup.muxdStopping = false;
            this.parent.muxd.backup.muxdFailed = false;
        }
    }

    @Override
    public final void onCommandResult(int exitCode) {
        this.parent.muxd.backup.runShell( "SU session has exited: exitCode " + exitCode );
        IosOtgRetrieveBackup.shell = null;
        // A positive exit code is treated as started, so the waiting loop is released and then
        // goes on to query the device id.
        if (exitCode > 0) {
            this.parent.muxd.backup.muxdBusy = false;
            this.parent.muxd.backup.muxdStarted = true;
            this.parent.muxd.backup.muxdStopping = false;
            this.parent.muxd.backup.muxdFailed = false;
        }
    }
}
