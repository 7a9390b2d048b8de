/*
 * Opens the content selection screen when the show_content_selection broadcast arrives, choosing
 * the activity class from the service's transferMode and transferType.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ContentSelectionReceiver extends BroadcastReceiver
{
   public void onReceive(Context context, Intent intent)
   {
      // Mode "source" picks the upload activity whatever the type. Otherwise type "cloud" picks
      // the restore activity and any other type the inventory selection activity. transferMode
      // must be non-null here.
      String activityName =service.transferMode.contentEquals("source")?"com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity":(service.transferType.contentEquals("cloud")?"com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity":"com.bridato.syncdrive.android.ui.gui.activities.ClientDynamicInventorySelectionActivity");
      Class c = null;
      try
      {
         // The class is loaded by name through the app class loader; if it cannot be found the
         // exception is swallowed and no activity starts.
         c = service.context.getClassLoader().loadClass(activityName);
         Intent contentSelectionActivityIntent = new Intent(service.getBaseContext(), c);
         contentSelectionActivityIntent.putExtra("bartLauncher", true);
         // NEW_TASK is needed because the start goes through the Application, not an activity.
         contentSelectionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
         service.application.startActivity(contentSelectionActivityIntent);
      }
      catch (ClassNotFoundException ignored)
      {
      }
   }

   ContentSelectionReceiver(LauncherIntentService service)
   {
      super();
      this.service = service;
   }
   final LauncherIntentService service;
}
