/*
 * Runnable that PairTransferReceiver runs on the service's pairThread for cloud transfers.
 */
package com.minonia.mct.android.ui.launcher;

class CloudPairTask implements Runnable
{

   public void run()
   {
   }

   CloudPairTask(PairTransferReceiver raw)
   {
      super();
      this.raw = raw;
   }
   final PairTransferReceiver raw;
}
