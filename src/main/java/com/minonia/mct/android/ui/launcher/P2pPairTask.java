/*
 * Runnable that PairTransferReceiver runs on the service's pairThread for p2p transfers.
 */
package com.minonia.mct.android.ui.launcher;

class P2pPairTask implements Runnable
{

   public void run()
   {
   }

   P2pPairTask(PairTransferReceiver raw)
   {
      super();
      this.raw = raw;
   }
   final PairTransferReceiver raw;
}
