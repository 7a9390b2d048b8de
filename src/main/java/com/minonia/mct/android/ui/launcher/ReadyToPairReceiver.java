/*
 * Handles the mct_ready_to_pair broadcast by re-sending the service's saved start extras as a
 * pair_mct_transfer broadcast, which PairTransferReceiver handles, then reporting the transfer
 * direction.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

class ReadyToPairReceiver extends BroadcastReceiver
{

   public void onReceive(Context context, Intent intent)
   {

      // Reads the extras saved by the last onStartCommand, not the incoming intent, so
      // service.extras must be non-null when this fires.
      String transferMode = service.extras.getString("TRANSFER_MODE");
      if (transferMode != null && transferMode.length() > 0)
      {
         Intent pairIntent = new Intent("com.minonia.mct.android.ui.pair_mct_transfer");
         pairIntent.putExtras(service.extras);
         MCTBroadcastManager.getInstance(context).sendBroadcast(pairIntent);
         // Mode source sends event 4 and target sends event 3; any other mode sends only the pair
         // broadcast.
         if (transferMode.contentEquals("source"))
            MctUpdateBroadcast.sendEvent(service.context, 4);
         else
            if (transferMode.contentEquals("target"))
               MctUpdateBroadcast.sendEvent(service.context, 3);
      }
   }

   ReadyToPairReceiver(LauncherIntentService service)
   {
      super();
      this.service = service;
   }

   final LauncherIntentService service;
}
