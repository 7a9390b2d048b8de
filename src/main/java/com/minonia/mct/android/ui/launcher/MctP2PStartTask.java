/*
 * Runs on startThread for p2p transfers in mode both or fileshare. It builds an MctP2PHelper from
 * the service's start fields into the shared static helper, then sends DC records for a non-empty
 * upload server and session id.
 */
package com.minonia.mct.android.ui.launcher;

class MctP2PStartTask implements Runnable
{

   public void run()
   {
      LauncherIntentService.helper = new MctP2PHelper(service.service, service.context, service.application, service.accessToken, service.lcid, service.transferType, service.pairString, service.transferMode);
      if (service.uploadServer != null && service.uploadServer.length() > 0)
         service.sendDcRecord("UPLOAD_SERVER_EVENT", "UPLOAD_SERVER", service.uploadServer);
      if (service.sessionId != null && service.sessionId.length() > 0)
         service.sendDcRecord("SESSION_ID_EVENT", "SESSION_ID", service.sessionId);
   }

   MctP2PStartTask(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
