/*
 * On the transfer_complete broadcast, releases and drops the shared helper. It then stops the
 * service unless a restore is in progress, in which case stopping is left to RestorePrefsListener.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class TransferCompleteReceiver extends BroadcastReceiver
{

   public void onReceive(Context context, Intent intent)
   {
      Log.d(service.logTag, "Received broadcast com.minonia.mct.android.ui.transfer_complete");
      if (LauncherIntentService.helper != null)
      {
         LauncherIntentService.helper.releaseResources();
         LauncherIntentService.helper = null;
      }
      else
      {
         Log.d(service.logTag, "mBartHelper is mull");
      }
      // A missing RESTORE_INPROGRESS reads as NO, so only a stored YES, in any case, keeps the
      // service alive.
      if (!service.restorePrefs.getString("RESTORE_INPROGRESS", "NO").equalsIgnoreCase("YES"))
      {
         Log.d(service.logTag, "Restore is not in progress calling stopself");
         LauncherIntentService.clearRunning();
         service.stopSelf();
      }
      else
      {
         Log.d(service.logTag, "Restore is in progress, not calling stopself");
      }
   }

   TransferCompleteReceiver(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
