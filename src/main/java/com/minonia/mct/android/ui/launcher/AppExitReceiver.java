/*
 * Tears the launcher down when the application exit broadcast arrives: it releases and drops the
 * shared helper, clears the running flag and stops the owning service. On setups with channels
 * enabled where isNotR2g is false, it also deletes the notification channel.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonia.mct.utils.MctUtils;

class AppExitReceiver extends BroadcastReceiver
{

   public void onReceive(Context context, Intent intent)
   {
      if (LauncherIntentService.helper != null)
      {
         LauncherIntentService.helper.releaseResources();
         LauncherIntentService.helper = null;
      }
      LauncherIntentService.clearRunning();
      service.stopSelf();
      if (LauncherIntentService.notificationChannelEnabled && !MctUtils.isNotR2g(service.getApplicationContext()))
         LauncherIntentService.clearNotificationChannelFor(service, service.context);
   }

   AppExitReceiver(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
