package com.minonia.mct.android.ui.launcher.iosotg;

import android.util.Log;

/**
 * Reads libusbmuxdd's stderr, which accepts more markers than stdout does.
 */
class IosOtgRetrieveBackup$StartLibMuxd$2 implements StreamGobbler$OnLineListener {
    final IosOtgRetrieveBackup$StartLibMuxd muxd;

    IosOtgRetrieveBackup$StartLibMuxd$2(IosOtgRetrieveBackup$StartLibMuxd muxd) {
        this.muxd = muxd;
    }

    @Override
    public final void onLine(String line) {
        Log.e("IosOtgRetrieveBackup", "MUXD (stderr): " + line);

        if ( line.contains( this.muxd.segfaultMarker ) ) {
            this.muxd.backup.muxdBusy = false;
            this.muxd.backup.muxdStarted = false;
            this.muxd.backup.muxdStopping = false;
            this.muxd.backup.muxdFailed = true;
        }
        else if ( line.contains( this.muxd.connectedMarker )) {
            this.muxd.backup.muxdBusy = false;
            this.muxd.backup.muxdStarted = true;
            this.muxd.backup.muxdStopping = false;
            this.muxd.backup.muxdFailed = false;
        }
        else if ( line.contains( this.muxd.alreadyRunningMarker )
            || line.contains( this.muxd.configErrorMarker )
            || line.contains( this.muxd.noDevicesMarker)) {
            this.muxd.backup.muxdBusy = false;
            this.muxd.backup.muxdStarted = true;
            this.muxd.backup.muxdStopping = false;
            this.muxd.backup.muxdFailed = false;
        }
    }
}
