/*
 * Watches RESTORE_INPROGRESS in the RESTORE_DETAILS preferences and ends or tidies the launcher as
 * a restore finishes or starts. The service registers it only after a start's parameters validate.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;

class RestorePrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener
{

   public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
   {
      if (!"RESTORE_INPROGRESS".equals(key))
         return;
      Log.i(service.logTag, (new StringBuilder()).append("from shared prefs listener ").append(key).toString());
      // A missing key reads as NO, so removing RESTORE_INPROGRESS also counts as the restore
      // having finished.
      if (service.restorePrefs.getString("RESTORE_INPROGRESS", "NO").equalsIgnoreCase("NO"))
      {
         // While a DC upload is pending the service stays up and the listener stays registered, so
         // a later change to NO can still stop it.
         if (!HeadlessMCTHelperRoot.isDcUploadPending())
         {
            Log.d(service.logTag, "unregisterOnSharedPreferenceChangeListener");
            // The listener unregisters itself before stopping the service, so no further change
            // reaches a stopped service.
            service.restorePrefs.unregisterOnSharedPreferenceChangeListener(service.prefsListener);
            Log.d(service.logTag, "from sharedprefs listener calling stopself after restore end");
            LauncherIntentService.clearRunning();
            service.stopSelf();
         }
         else
         {
            Log.d(service.logTag, "Waiting for dc upload to complete before shutting down");
         }
         Log.i(service.logTag, (new StringBuilder()).append("from Launcherintent service reset restore string after restore is complete").append(RestoreManager.completeString).toString());
         // The complete string is reset whether or not the service stopped.
         RestoreManager.completeString = service.context.getString(R.string.D);
         Log.i(service.logTag, (new StringBuilder()).append("from Launcherintent service reset restore string after restore is complete").append(RestoreManager.completeString).toString());
      }
      else
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && service.restorePrefs.getString("RESTORE_INPROGRESS", "YES").equalsIgnoreCase("YES"))
         {
            Log.i(service.logTag, "from sharedprefs listener calling clearnotifications after restore start");
            LauncherIntentService.clearNotificationChannelFor(service, service.context);
            return;
         }
   }

   RestorePrefsListener(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
