/*
 * Runs on startThread for p2p transfers whose mode is neither both nor fileshare, building a
 * PairingHelper from the service's start fields into the shared static helper.
 */
package com.minonia.mct.android.ui.launcher;

import android.util.Log;

import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;

class P2pPairingStartTask implements Runnable
{
   public void run()
   {
      LauncherIntentService.helper = new PairingHelper(service.service, service.context, service.application, service.accessToken, service.lcid, service.transferType, service.pairString, service.transferMode, service.categorySelectionMode, service.categorySelection, service.downloadDir, service.otgDevice);
      // Only non-empty upload server and session id values are reported as DC records.
      if (service.uploadServer != null && service.uploadServer.length() > 0)
         service.sendDcRecord("UPLOAD_SERVER_EVENT", "UPLOAD_SERVER", service.uploadServer);
      if (service.sessionId != null && service.sessionId.length() > 0)
         service.sendDcRecord("SESSION_ID_EVENT", "SESSION_ID", service.sessionId);
      // transferMode is non-null here because onStartCommand rejects a null mode before starting
      // this task. Stored restore preferences are cleared unless this run resumes a restore, so a
      // resume_restore run keeps them.
      if (!service.transferMode.contentEquals("resume_restore"))
      {
         Log.d(service.logTag, "clearing RESTORE_INPROGRESS shared preferences");
         Log.d(service.logTag, "Calling clearRestoreInProgressPrefs");
         TransferHandler.clearRestorePrefs(service.context);
      }
   }

   P2pPairingStartTask(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
