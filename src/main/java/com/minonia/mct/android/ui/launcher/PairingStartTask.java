/*
 * Runs on startThread for every transfer type except p2p. It builds a PairingHelper from the start
 * fields the service stored and publishes it as the shared static helper.
 */
package com.minonia.mct.android.ui.launcher;

class PairingStartTask implements Runnable
{

   public void run()
   {
      LauncherIntentService.helper = new PairingHelper(service.service, service.context, service.application, service.accessToken, service.lcid, service.transferType, service.pairString, service.transferMode, service.categorySelectionMode, service.categorySelection, service.downloadDir, service.otgDevice);
   }

   PairingStartTask(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
