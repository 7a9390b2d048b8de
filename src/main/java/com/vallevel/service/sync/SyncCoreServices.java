/*
 * Static helpers that turn sync requests into Android Intents and pass them to
 * DeviceServiceApi.sendCommand, addressed to "SyncManager". Each Intent carries a command string
 * that names the action, plus extras for its arguments. Most methods build it with SyncCommand,
 * whose chained add calls return the command so the finished Intent can be read from its intent
 * field. The rest fill a raw Intent under the "com.vallevel.service.command" key. Nothing is
 * returned to the caller: replies come back through a result receiver passed as an extra. Several
 * parameter setters also broadcast the same Bundle to other launcher clients.
 */
package com.vallevel.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.impl.BAbstractSyncLauncherImpl$MyResultReceiver;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SyncCoreServices
{
    /**
     * Read once from SyncManager.LOCAL_DEBUG when this class is initialized. It only gates the
     * verbose Log.d calls below.
     */
    private static boolean debug = SyncManager.LOCAL_DEBUG;
    
    /**
     * Asks the service for a slow sync. With null databaseIds the "dbids" extra is left out
     * entirely, not sent as an empty array.
     */
    public static void forceSlowSync(Context context, int[] databaseIds)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - forceSlowSync - Databases = " + Arrays.toString(databaseIds));

        SyncCommand syncCmdStartSync = new SyncCommand("service.sync.SyncManager.forceslowsync");
        if (databaseIds != null)
            syncCmdStartSync.addIntArray("dbids", databaseIds);
        
        DeviceServiceApi.sendCommand(context, "SyncManager", syncCmdStartSync.intent);
    }
    
    /**
     * Returns a command that has not been sent, so callers can add extras to it before handing it
     * to startSync. Nothing reaches the service until then.
     */
    public static SyncCommand newStartSyncCommand()
    {
        SyncCommand cmd = new SyncCommand("service.sync.SyncManager.startsync");
        return cmd;
    }

    /**
     * Sends a command prepared by newStartSyncCommand. A null command is not sent; it is only
     * logged, and that log is gated by CoreConfig.DEBUG, not by the local debug flag.
     */
    public static void startSync(Context context, SyncCommand syncCmdStartSync)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - startSync");

        // start sync
        if (syncCmdStartSync != null)
        {            
            // start sync
            DeviceServiceApi.sendCommand(context, "SyncManager", 
                                         syncCmdStartSync.intent);
        }
        else
        {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "SyncCoreServices - startSync sync session invalid");
        }
    }
    
    /**
     * The "closeconnection" extra is always present, so the service gets an explicit true or false
     * for whether the connection is closed as the sync stops.
     */
    public static void stopSync(Context context, boolean bCloseConnection)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - stopSync");

        SyncCommand syncCmd = new SyncCommand("service.sync.SyncManager.stopsync");
        syncCmd.addBoolean("closeconnection", bCloseConnection);

        // stop sync
        DeviceServiceApi.sendCommand(context, "SyncManager", syncCmd.intent);
    }

    /**
     * Carries no extras beyond the command string; the service decides which sync was last.
     */
    public static void resumeLastSync(Context context)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - resumeLastSync");

        SyncCommand syncCmd = new SyncCommand("service.sync.SyncManager.resumelastsync");

        // resume sync
        DeviceServiceApi.sendCommand(context, "SyncManager", syncCmd.intent);
    }

    // login/logout
    public static void login(Context context, String username, String password)
    {
        // The credentials go into the Intent as the "username" and "password" string extras. No
        // checking happens here, so empty or null values are passed on as given.
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - login");

        // start login
        DeviceServiceApi.sendCommand(context, "SyncManager", 
                                     new SyncCommand("service.sync.SyncManager.synclogin")
                                             .addString("username", username)
                                             .addString("password", password)
                                             .intent);
    }

    /**
     * Like resumeLastSync, the logout command carries nothing but its command string.
     */
    public static void logout(Context context)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - logout");

        // start logout
        DeviceServiceApi.sendCommand(context, "SyncManager",
                                     new SyncCommand("service.sync.SyncManager.synclogout")
                                             .intent);
    }

    /**
     * Does nothing when context is null. The databaseType argument is sent under the "dbid" key,
     * and "syncable" is always true, so this call can only turn auto sync on or off for a database
     * that it also marks as syncable.
     */
    public static void setAutoSyncEnabled(Context context, boolean enable, int databaseType)
    {
        if (context != null)
        {
            DeviceServiceApi.sendCommand(context, "SyncManager",
                                         new SyncCommand("service.sync.SyncManager.actionenableautosync")
                                                 .addInt("dbid", databaseType)
                                                 .addBoolean("autosync", enable)
                                                 .addBoolean("syncable", true)
                                                 .intent);
        }
    }

    /**
     * Does nothing when context is null; the path string is forwarded as given.
     */
    public static void setAccountFilePath(Context context, String accountFilePath)
    {
        if (context != null)
        {
            DeviceServiceApi.sendCommand(context, "SyncManager",
                                         new SyncCommand("service.sync.SyncManager.setaccountfilepath")
                                                 .addString("accountfilepath", accountFilePath)
                                                 .intent);
        }
    }


    /**
     * Does nothing when context is null. The id is sent as a long under "calendarid".
     */
    public static void setCalendarId(Context context, long calendarId)
    {
        if (context != null)
        {
            DeviceServiceApi.sendCommand(context, "SyncManager",
                                         new SyncCommand("service.sync.SyncManager.setcalendarid")
                                                 .addLong("calendarid", calendarId)
                                                 .intent);
        }
    }

    /**
     * Does nothing when context is null. This id is an int under "calendaraccountid", unlike the
     * long calendar id above.
     */
    public static void setCalendarAccount(Context context, int calendarAccountId)
    {
        if (context != null)
        {
            DeviceServiceApi.sendCommand(context, "SyncManager",
                                         new SyncCommand("service.sync.SyncManager.setcalendaraccount")
                                                 .addInt("calendaraccountid", calendarAccountId)
                                                 .intent);
        }
    }

    /**
     * Sends a bare command string, with no database ids, so the reset is not limited to chosen
     * databases here.
     */
    public static void resetSyncInfos(Context context)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - resetSyncInfos");

        // reset sync info
        DeviceServiceApi.sendCommand(context, "SyncManager",
                                     new SyncCommand("service.sync.SyncManager.resetsyncinfo")
                                             .intent);
    }

    /**
     * Builds the Intent directly instead of through SyncCommand. The command string names
     * SyncScheduleManager, but the Intent is still sent to "SyncManager". All four arguments are
     * always put in, even when bActivate is false.
     */
    public static void setSyncSchedule(Context context, boolean bActivate, int iDatabaseId, int iSchedule, int iScheduleEx)
    {
        Intent intentSetSyncSchedule = new Intent();
        intentSetSyncSchedule.putExtra("com.vallevel.service.command", "service.sync.SyncScheduleManager.setsyncschedule");
        intentSetSyncSchedule.putExtra("dbid", iDatabaseId);
        intentSetSyncSchedule.putExtra("schedulemode", iSchedule);
        intentSetSyncSchedule.putExtra("schedulemodeex", iScheduleEx);
        intentSetSyncSchedule.putExtra("onoff", bActivate);
        DeviceServiceApi.sendCommand(context, "SyncManager", intentSetSyncSchedule);
    }

    /**
     * The map is wrapped in a Bundle under "headers_map", which works because HashMap is
     * Serializable. A null map leaves bundleParam null, so the "headers" extra is sent holding
     * null instead of being left out.
     */
    public static void setHttpHeaders(Context context, HashMap<String, String> headersMap)
    {
        Bundle bundleParam = null;
        if (headersMap != null)
        {
            bundleParam = new Bundle();
            // fill bundle
            bundleParam.putSerializable("headers_map", headersMap);
        }

        Intent intentSetHeaders = new Intent();
        intentSetHeaders.putExtra("com.vallevel.service.command", "service.sync.SyncManager.sethttpheaders");
        // put bundle containing the headers in the intent
        intentSetHeaders.putExtra("headers", bundleParam);

        // send the intent
        DeviceServiceApi.sendCommand(context, "SyncManager", intentSetHeaders);
    }

    /**
     * Same shape as setHttpHeaders: "cookies_map" inside the "cookies" Bundle, and a null map
     * sends a null Bundle.
     */
    public static void setHttpCookies(Context context, HashMap<String, String> cookiesMap)
    {
        Bundle bundleParam = null;
        if (cookiesMap != null)
        {
            bundleParam = new Bundle();
            // fill bundle
            bundleParam.putSerializable("cookies_map", cookiesMap);
        }

        Intent intentSetCookies = new Intent();
        intentSetCookies.putExtra("com.vallevel.service.command", "service.sync.SyncManager.sethttpcookies");
        // put bundle containing the cookies in the intent
        intentSetCookies.putExtra("cookies", bundleParam);

        // send the intent
        DeviceServiceApi.sendCommand(context, "SyncManager", intentSetCookies);
    }
    
    
  //
  //  Function that sets all Sync parameters to the Sync Service
  //
  public static void setSyncParameters(Context context, HashMap<SyncConfigKey, Object> syncParametersMap, BAbstractSyncLauncherImpl$MyResultReceiver resultReceiverCallback) throws SyncException
  {
      // The map goes in as one Serializable, so every key and value in it must itself be
      // serializable for the Bundle to be written across processes. A null map again yields a null
      // "sync_params" extra.
      Bundle bundleParam = null;
      if (syncParametersMap != null)
      {
          bundleParam = new Bundle();
          // fill bundle
          bundleParam.putSerializable("sync_parameters_map", syncParametersMap);
      }

      // The command, which carries the result receiver, is sent before the broadcast. The
      // broadcast reuses the same Bundle but no receiver, so other launcher clients only see the
      // new values while replies go to this caller alone.
      Intent intentSetSyncParameters = new Intent();
      intentSetSyncParameters.putExtra("com.vallevel.service.command", "service.sync.SyncManager.setsyncparameters");
      // put bundle containing all the sync parameters in the intent
      intentSetSyncParameters.putExtra("sync_params", bundleParam);
      // put result receiver
      intentSetSyncParameters.putExtra("result_receiver_param", resultReceiverCallback);

      // send the intent
      DeviceServiceApi.sendCommand(context, "SyncManager", intentSetSyncParameters);
      
      // also send the parameters as a broadcast to other launcher clients
      DeviceServiceApi.sendBroadcast(context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncParameters", new Intent().putExtra("sync_params", bundleParam));
  }
  
  //
  //  Function that gets all sync parameters from the Sync Service
  //
  public static void getSyncParameters(Context context, BAbstractSyncLauncherImpl$MyResultReceiver resultReceiverCallback)
  {
	  // Sends no parameters at all; the values come back only through resultReceiverCallback, so a
	  // null receiver leaves no way to read the reply.
	  Intent intentSetSyncParameters = new Intent();
	  intentSetSyncParameters.putExtra("com.vallevel.service.command", "service.sync.SyncManager.getsyncparameters");
      // put result receiver
	  intentSetSyncParameters.putExtra("result_receiver_param", resultReceiverCallback);

	  // send the intent
	  DeviceServiceApi.sendCommand(context, "SyncManager", intentSetSyncParameters);
  }

  //
  //  Function that sets the contact sync account parameters to the Sync Service
  //
  public static void setContactSyncAccountParameters(Context context, ArrayList<SyncAccount> syncAccountParametersList, BAbstractSyncLauncherImpl$MyResultReceiver resultReceiverCallback)
  {
      // The account list is stored whole as a Serializable under "sync_account_parameters_map";
      // ArrayList is Serializable, and so must be each SyncAccount in it. A null list sends a null
      // Bundle.
      Bundle bundleParam = null;
      if (syncAccountParametersList != null)
      {
          bundleParam = new Bundle();
          // fill bundle
          bundleParam.putSerializable("sync_account_parameters_map", syncAccountParametersList);
      }

      // As in setSyncParameters, the command with its receiver goes first, then a broadcast of the
      // same Bundle, but on the updateSyncAccountParameters action.
      Intent intentSetSyncParameters = new Intent();
      intentSetSyncParameters.putExtra("com.vallevel.service.command", "service.sync.SyncManager.setcontactsyncaccountparameters");
      // put bundle containing all the sync parameters in the intent
      intentSetSyncParameters.putExtra("sync_params", bundleParam);
      // put result receiver
      intentSetSyncParameters.putExtra("result_receiver_param", resultReceiverCallback);

      // send the intent
      DeviceServiceApi.sendCommand(context, "SyncManager", intentSetSyncParameters);
      
      // also send the parameters as a broadcast to other launcher clients
      DeviceServiceApi.sendBroadcast(context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncAccountParameters", new Intent().putExtra("sync_params", bundleParam));
  }

  //
  //  Function that sets the sync device info parameters to the Sync Service
  //
  public static void setSyncDeviceInfoParameters(Context context, DeviceInfo deviceInfo)
  {
      // putSerializable accepts DeviceInfo, so DeviceInfo is Serializable. Unlike the other
      // setters there is no result receiver and no broadcast, so the caller gets no confirmation.
      Bundle bundleParam = null;
      if (deviceInfo != null)
      {
          bundleParam = new Bundle();
          // fill bundle
          bundleParam.putSerializable("sync_device_info_parameters_map", deviceInfo);
      }

      Intent intentSetSyncParameters = new Intent();
      intentSetSyncParameters.putExtra("com.vallevel.service.command", "service.sync.SyncManager.setsyncdeviceinfoparameters");
      // put bundle containing all the sync parameters in the intent
      intentSetSyncParameters.putExtra("sync_params", bundleParam);

      // send the intent
      DeviceServiceApi.sendCommand(context, "SyncManager", intentSetSyncParameters);
  }
  
  //
  //  Function that broadcasts the sync database configuration parameters to the launcher clients
  //
  public static void setSyncDatabaseConfigurationParameters(Context context, HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> databaseConfigurationParametersMap)
  {
      // Only broadcasts to launcher clients; no command goes to the sync service, so the service
      // itself is not told of these values here.
      Bundle bundleParam = null;
      if (databaseConfigurationParametersMap != null)
      {
          bundleParam = new Bundle();
          // fill bundle
          bundleParam.putSerializable("sync_database_configuration_parameters_map", databaseConfigurationParametersMap);
      }

      // send the parameters as a broadcast to the launcher clients
      DeviceServiceApi.sendBroadcast(context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncDatabaseConfigurationParameters", new Intent().putExtra("sync_params", bundleParam));
  }
  
    /**
     * Unlike forceSlowSync, "dbids" is always added, even when databaseIds is null. No count is
     * returned by this call.
     */
    public static void getPendingCount(Context context, int[] databaseIds)
    {
        if (debug) Log.d(CoreConfig.logTag, "SyncCoreServices - getPendingCount");

        SyncCommand syncCmdStartSync = new SyncCommand("service.sync.SyncManager.get_pending_count");
        syncCmdStartSync.addIntArray("dbids", databaseIds);

        DeviceServiceApi.sendCommand(context, "SyncManager", syncCmdStartSync.intent);
    }
}
