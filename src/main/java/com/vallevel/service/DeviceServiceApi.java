/*
 * Client-side static helpers that build intents for DeviceService and deliver them through
 * startService, bindService or sendBroadcast. Each service intent gets the action "package name +
 * SERVICE_NAME", is limited to the app's own package, and carries the target name under
 * PARAM_SERVICE_NAME. For root commands it also carries a COMMAND value, which the service matches
 * case-insensitively. The constants are the extra keys both sides share and the result codes the
 * service sends to a registered ResultReceiver. Throwables from the start, bind, unbind and
 * broadcast calls are logged and swallowed, so callers never see them.
 */
package com.vallevel.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class DeviceServiceApi
{

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// CONSTANTS
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static final String COMMAND = "com.vallevel.service.command";

    public static final String COMMAND_START_SERVICE = "com.vallevel.service.COMMAND_START_SERVICE";

    // Service extra or commands
    public static final String COMMAND_LOGS = "com.vallevel.service.COMMAND_LOGS";
    public static final String PARAM_DEBUG_LOGS = "debuglog";
    public static final String PARAM_RESULT_RECEIVER = "resultreceiver";
    public static final String PARAM_HTTP_PACKETS_LOGS = "httpPacketslog";

    public static final String COMMAND_ON_EXIT_UI = "com.vallevel.service.COMMAND_ON_EXIT_UI";

    // extra params and commands used for starting service
    public static final String PARAM_SERVICE_FACTORY_RES_ID = "service.factory.id";
    public static final String PARAM_ACCOUNT_RES_ID = "account.id";
    public static final String PARAM_SERVICE_NAME = "com.vallevel.service.name";
    public static final String PARAM_CHECK_BACKGROUND_REQUIRED = "checkbackgroundrequired";

    public static final String EXTRA_SERVICE_PARAM = "serviceParam";
    public static final String EXTRA_SERVICE_NAME = "serviceName";

    // service name
    public static final String SERVICE_NAME = ".SyncCoreService";
    /**
     * Name that selects the manager itself rather than a component, both in handleCommand and in
     * onBind.
     */
    public static final String ROOT_SERVICE_NAME = "root";

    // result receiver action codes
    public static final int RECEIVER_RESULT_CODE_SERVICE_STARTED = 1;
    public static final int RECEIVER_RESULT_CODE_SERVICE_ALREADY_STARTED = 2;
    public static final int RECEIVER_RESULT_CODE_SERVICE_STOPPED = 3;
    public static final int RECEIVER_RESULT_CODE_MANAGER_STARTED = 4;

    // other local constants
    private final static String TAG = "DeviceServiceApi - ";
    protected final static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// SERVICE API
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static void sendCommand(Context context, String serviceName, String cmd)
    {
        // Wraps the command string in a fresh intent under COMMAND; the overload below adds the
        // action, the name and the package.
        sendCommand(context, serviceName, new Intent().putExtra(COMMAND, cmd));
    }

    public static void sendCommand(Context context, String serviceName, Intent intent)
    {
        // Modifies the caller's intent in place. Example: for package com.example.app the action
        // is com.example.app.SyncCoreService, joined directly because SERVICE_NAME already starts
        // with a dot.
        intent.setAction(context.getPackageName() + SERVICE_NAME);

        intent.putExtra(PARAM_SERVICE_NAME, serviceName);
        intent.setPackage(context.getPackageName());
        try
        {
            context.startService(intent);
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - startService: Exception " + e.getMessage(), e);
        }
    }

    public static void startService(Context context, int serviceFactoryId, int accountId, ResultReceiver resultReceiver)
    {
        /*
         * Inform the service to start and register a result receiver to be notified of the action asynchronously
         */
        try
        {
            // A root intent with no COMMAND: the service only creates its factory from the two
            // ids, stores the receiver, and replies with code 1 or 2.
            ComponentName componentName =  context.startService(new Intent()
                    .setAction(context.getPackageName() + SERVICE_NAME)
                    .putExtra(PARAM_SERVICE_FACTORY_RES_ID, serviceFactoryId)
                    .putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME)
                    .putExtra(PARAM_ACCOUNT_RES_ID,accountId)
                    .putExtra(PARAM_RESULT_RECEIVER,resultReceiver)
                    .setPackage(context.getPackageName()));
            if(componentName==null){
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.logTag, "DeviceServiceApi - startService: starting service.");
                }
            }else{
                 if (LOCAL_DEBUG)
                {
                    Log.w(CoreConfig.logTag, "DeviceServiceApi - startService: service already starting or already started by " + componentName.flattenToString());
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - startService: Throwable " + e.getMessage(), e);
        }
    }

    /**
     * Request to start a specific service
     */
    public static void startService(Context context, int serviceFactoryId, int accountId, String serviceName, Intent serviceParam)
    {
        Intent intent = new Intent().setAction(context.getPackageName() + SERVICE_NAME);
        // Caller extras are copied first, so the fixed keys written after them replace any
        // same-named keys in serviceParam. No receiver is attached, so replies go to whichever
        // receiver the service stored last.
        intent.putExtras(serviceParam);
        intent.putExtra(PARAM_SERVICE_FACTORY_RES_ID, serviceFactoryId);
        intent.putExtra(PARAM_ACCOUNT_RES_ID, accountId);
        intent.putExtra(PARAM_SERVICE_NAME, serviceName);
        intent.setPackage(context.getPackageName());
        try
        {
            context.startService(intent);
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - startService: Throwable " + e.getMessage(), e);
        }
    }

    /**
     * enable service logs
     */
    public static void enableServiceLogs(Context context, boolean enable)
    {
        try
        {
            // Only PARAM_DEBUG_LOGS is set, so the service leaves the HTTP packet setting
            // unchanged.
            context.startService(new Intent().setAction(context.getPackageName() + SERVICE_NAME).putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).putExtra(COMMAND, COMMAND_LOGS).putExtra(PARAM_DEBUG_LOGS, enable).setPackage(context.getPackageName()));
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - enableServiceLogs: Throwable " + e.getMessage(), e);
        }
    }

    /**
     * enable HTTP Packet logs
     */
    public static void enableHttpPacketsLogs(Context context, boolean enable)
    {
        try
        {
            // Counterpart of enableServiceLogs that sets only the HTTP packet switch.
            context.startService(new Intent().setAction(context.getPackageName() + SERVICE_NAME).putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).putExtra(COMMAND, COMMAND_LOGS).putExtra(PARAM_HTTP_PACKETS_LOGS, enable).setPackage(context.getPackageName()));
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - enableHttpPacketsLogs: Throwable " + e.getMessage(), e);
        }
    }

   /**
    * Notify when ui exits.
    * */
    public static void onExitUI(Context context, ResultReceiver resultReceiver)
    {
        try
        {
            // Also replaces the stored receiver. The exit command itself gets no reply; this
            // receiver gets code 3 if the delayed stop ends the service.
            context.startService(new Intent().setAction(context.getPackageName() + SERVICE_NAME).putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).putExtra(COMMAND, COMMAND_ON_EXIT_UI).putExtra(PARAM_RESULT_RECEIVER,resultReceiver).setPackage(context.getPackageName()));
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - onExitUI: Throwable " + e.getMessage(), e);
        }
    }

    public static boolean bindService(Context context, ServiceConnection conn)
    {
        boolean result = false;
        try
        {
            // BIND_AUTO_CREATE is not among the flags, so binding does not create the service; the
            // connection arrives once it has been started. The root name makes onBind return the
            // manager binder.
            result = context.bindService(new Intent().setAction(context.getPackageName() + SERVICE_NAME).putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).setPackage(context.getPackageName()), conn, Context.BIND_NOT_FOREGROUND);
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - bindService: Throwable " + e.getMessage(), e);
        }
        return result;
    }

    public static void unbindService(Context context, ServiceConnection conn)
    {
        try
        {
            context.unbindService(conn);
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - unbindService: Throwable " + e.getMessage(), e);
        }
    }

    /**
     * return true if the service is running
     */
    public static boolean pingService(Context context)
    {
        // Running services are matched by this class's fully qualified name.
        final String service = DeviceService.class.getName();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (service.equals(serviceInfo.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    public static String getAction(Context context, String action)
    {
        // Example: package com.example.app with action SYNC_DONE gives com.example.app.SYNC_DONE.
        StringBuilder actionBuilder = new StringBuilder();
        actionBuilder.append(context.getPackageName());
        actionBuilder.append('.');
        actionBuilder.append(action);

        return actionBuilder.toString();
    }

    public static void sendBroadcast(Context context, String action, Intent intent){
        try
        {
            // A null or empty action sends nothing, and a supplied intent has its existing action
            // overwritten.
            if (!TextUtils.isEmpty(action))
            {
                if (intent == null)
                {
                    context.sendBroadcast(new Intent(getAction(context, action)));
                }
                else
                {
                    intent.setAction(getAction(context, action));
                    context.sendBroadcast(intent);
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceServiceApi - sendBroadcast: Throwable " + e.getMessage(), e);
        }

    }
}
