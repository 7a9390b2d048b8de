/*
 * Handles the pair_mct_transfer broadcast. It overwrites the service's pair string, transfer type
 * and mode from the intent, then starts P2pPairTask for p2p or CloudPairTask for cloud on
 * pairThread; other types start nothing.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PairTransferReceiver extends BroadcastReceiver
{

   public void onReceive(Context context, Intent intent)
   {
      if (intent != null)
      {
         service.pairString = intent.getStringExtra("PAIR_STRING");
         service.transferType = intent.getStringExtra("TRANSFER_TYPE");
         service.transferMode = intent.getStringExtra("TRANSFER_MODE");
      }
      // equals compares the characters. A null transferType that fails it will throw at the
      // contentEquals below.
      if ("p2p".equals(service.transferType))
      {
         // A p2p request without a pair string falls back to a fixed default, so the pair task
         // always has a value.
         if (service.pairString == null)
            service.pairString = "a,192.168.1.15,9999,Sapience,,14.3.0.0|ee76-4b";
         // pairThread is replaced on each broadcast; an earlier thread is neither joined nor
         // stopped here.
         service.pairThread = new Thread(new P2pPairTask(this));
         service.pairThread.start();
      }
      else if (service.transferType.contentEquals("cloud"))
      {
         service.pairThread = new Thread(new CloudPairTask(this));
         service.pairThread.start();
      }
   }

   PairTransferReceiver(LauncherIntentService service)
   {
      super();
      this.service = service;
   }

   final LauncherIntentService service;
}
