package com.minonia.mct.android.ui.launcher;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer$ServiceConnectionListener;
import com.minonia.p2p.utilities.BandWidthCalculator;

/**
 * Connection callback for the service bind started by the connect task; it stores the binder in
 * the root helper and publishes it to the launcher service.
 */
class HeadlessMCTHelperRoot$1$1
implements MobileContentTransfer$ServiceConnectionListener {
    final HeadlessMCTHelperRoot$1 connectTask;

    HeadlessMCTHelperRoot$1$1(HeadlessMCTHelperRoot$1 connectTask) {
        this.connectTask = connectTask;
    }

    @Override
    public final void onServiceConnected(ServiceConnection serviceConnection, TransferServiceRemoteInterface transferServiceRemoteInterface) {
        // The connection and interface are stored on the root before the ready broadcast, so
        // receivers of that broadcast see them already set.
        this.connectTask.root.serviceConnection = serviceConnection;
        this.connectTask.root.serviceInterface = transferServiceRemoteInterface;
        LauncherIntentService.setMobileContentTransfer(this.connectTask.root.contentTransfer);
        LauncherIntentService.setServiceConnection(this.connectTask.root.serviceConnection);
        LauncherIntentService.setTransferServiceRemoteInterface(this.connectTask.root.serviceInterface);
        // Cleared only after all three static setters have run.
        this.connectTask.root.connecting = false;
        Intent intent = new Intent("com.minonia.mct.android.ui.transfer_service_ready");
        MCTBroadcastManager.getInstance(this.connectTask.root.context);
        MCTBroadcastManager.sendBroadcast(intent);
        try {
            // The same string is passed to setUrl and logged as the compatibility version; keep
            // both literals in step.
            this.connectTask.root.serviceInterface.setUrl("14.3.0.0");
            this.connectTask.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Compatibility version is set to %s", "14.3.0.0");
            try {
                // A RemoteException here is only printed; the bandwidth seeding below still runs.
                this.connectTask.root.broadcastSessionId();
                String sourceInfo = this.connectTask.root.serviceInterface.getLocale();
                this.connectTask.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "(MYSOURCEINFO)  SourceInfo: %s", sourceInfo);
            }
            catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
            // A fresh calculator replaces any earlier one on every reconnect, so samples from an
            // older session are dropped.
            HeadlessMCTHelperRoot.bandWidthCalculator = new BandWidthCalculator();
            if (this.connectTask.root.serviceInterface != null) {
                long wireSize = this.connectTask.root.serviceInterface.getTimestamp();
                this.connectTask.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "onServiceConnected(): real WireStat(time=%d, size=%d)", 1200L, wireSize);
                // the first sample is never allowed below this floor
                if (wireSize < 1193046L) {
                    this.connectTask.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "....too slow; use WireStat(time=%d, size=%d)", 1200L, 1193046L);
                    wireSize = 1193046L;
                }
                // The first sample always uses time 1200, with its size raised to at least
                // 1193046.
                HeadlessMCTHelperRoot.bandWidthCalculator.add(1200L, wireSize);
            }
            return;
        }
        catch (Exception exception) {
            // Any other failure ends the callback silently, with the calculator possibly left
            // unseeded.
            return;
        }
    }
}
