/*
 * Runs as a sticky Android service that routes command intents to service components held by a
 * ServiceFactory and reports its state back through a ResultReceiver. Both start callbacks hand
 * the intent to handleCommand. The first command builds the factory from resource ids in the
 * intent; after that, root-named intents run manager commands and any other name is dispatched to
 * that component. Binding returns either a root binder that exposes the device list or a component
 * binder from the factory. The UI-exit command and finished components ask for shutdown through
 * scheduleTryStopMySelf, whose thread waits ten seconds and stops only if no command is running
 * and the factory needs no background work; a later named command cancels that pending stop.
 */
package com.vallevel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.CheckObfuscation;

import java.util.List;

/**
 * Also implements IServiceManager. ServiceFactory receives this instance in its constructor, and
 * the methods in the IServiceManager sections give it the context, XML config loading, component
 * starting and stop scheduling.
 */
public class DeviceService extends Service implements IServiceManager
{
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / DATA MEMBERS
    // ///////////////////////////////////////////////////////////////////////////////////////////
    ServiceFactory 	serviceFactory;
    /**
     * Number of component commands being dispatched right now. It is raised and lowered around
     * dispatchNewCommand, and the delayed stop thread refuses to stop while it is above zero.
     * stopMySelf and onDestroy reset it to 0.
     */
    int 				cmdCounter = 0;
    /**
     * Set when a stop is scheduled and cleared by any command that names a service. The stop
     * thread rechecks it after its wait, so a command arriving during the ten seconds cancels the
     * stop even if the interrupt comes late.
     */
    boolean			exitRequested = false;
    /**
     * Latest delayed-stop thread, kept so a new named command can interrupt its sleep.
     */
    private Thread 	exitThread = null;
    /**
     * True while the stop thread sleeps. scheduleTryStopMySelf checks it to avoid a second waiting
     * thread, and the thread clears it when it wakes or is interrupted.
     */
    boolean			exitWaiting = false;
    /**
     * The && false term makes this false as written, so every LOCAL_DEBUG block here and in the
     * classes that copy it is skipped; changing the literal enables them whenever CoreConfig.DEBUG
     * is set.
     */
    public static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * Receiver from the last client that sent one. It is replaced whenever an intent carries
     * PARAM_RESULT_RECEIVER and kept across commands, so later replies, including the stop notice
     * in onDestroy, go to whoever registered last.
     */
    private ResultReceiver resultReceiver ;

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / Service interface implementations
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static IDatabaseProviderComponent createProviderComponent(String class_)
    {
        // Creates the named class by reflection through its no-argument constructor. A missing,
        // abstract or inaccessible class is logged and gives null; a class not implementing the
        // interface throws ClassCastException, which is not caught here.
        IDatabaseProviderComponent db = null;
        try {
            db = (IDatabaseProviderComponent) Class.forName(class_).newInstance();
        } catch (IllegalAccessException e) {
            Log.e(CoreConfig.logTag, "DeviceService - IllegalAccessException : ", e);
        } catch (InstantiationException e) {
            Log.e(CoreConfig.logTag, "DeviceService - InstantiationException : ", e);
        } catch (ClassNotFoundException e) {
            Log.e(CoreConfig.logTag, "DeviceService - ClassNotFoundException : ", e);
        }

        return db;
    }
    public static IDatabaseComponent createDatabaseComponent(String class_)
    {
        // Same reflective creation as createProviderComponent, cast to IDatabaseComponent; callers
        // must handle a null result.
        IDatabaseComponent db = null;
        try {
            db = (IDatabaseComponent) Class.forName(class_).newInstance();
        } catch (IllegalAccessException e) {
            Log.e(CoreConfig.logTag, "DeviceService - IllegalAccessException : ", e);
        } catch (InstantiationException e) {
            Log.e(CoreConfig.logTag, "DeviceService - InstantiationException : ", e);
        } catch (ClassNotFoundException e) {
            Log.e(CoreConfig.logTag, "DeviceService - ClassNotFoundException : ", e);
        }

        return db;
    }
    @Override
    public void onStart(Intent intent, int startId)
    {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleCommand(intent);
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // can deliver a null intent, which handleCommand skips.
        return START_STICKY;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// SERVICE LIFE-CYCLE
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////
    private final IDeviceService.Stub rootBinder = new IDeviceService.Stub()
    {
        @Override
        public final List<String> getDeviceList()
        {
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.logTag, "DeviceService - getListApiLauncherClass: ");
            }

            // Null until the first start command has created the factory.
            return serviceFactory==null? null: serviceFactory.getApiLauncherClasses();
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        if(LOCAL_DEBUG)
        {
            Log.v(CoreConfig.logTag, "DeviceService - onBind, intent = " + intent);
        }
        IBinder iBinder = null;
        if(intent != null)
        {
            // The root name, compared case-insensitively, selects the manager binder; any other
            // name is resolved by the factory. With no intent or no factory yet, the result is
            // null.
            if(intent.getStringExtra(DeviceServiceApi.PARAM_SERVICE_NAME).equalsIgnoreCase(DeviceServiceApi.ROOT_SERVICE_NAME))
            {
                iBinder = this.rootBinder;
            }
            else if(serviceFactory != null)
            {
                // The factory's result is cast, so a bound component must be an IBinder.
                iBinder = (IBinder) serviceFactory.bindComponent(intent, intent.getStringExtra(DeviceServiceApi.PARAM_SERVICE_NAME));
            }
        }
        return iBinder;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / Service manager interface implementation
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStartComponent(Intent intent, IServiceComponent serviceComponent)
    {
        if(LOCAL_DEBUG)
        {
            Log.v(CoreConfig.logTag, "DeviceService - start component " + serviceComponent.getClass().getName());
        }
        // Passes the Bundle stored under EXTRA_SERVICE_PARAM, or null when the intent or the extra
        // is absent.
        serviceComponent.onStart(getServiceParam(intent, DeviceServiceApi.EXTRA_SERVICE_PARAM));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// COMMON TOOLS
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////
    // get param from an intent
    private static Bundle getServiceParam(Intent intent, final String extraServiceParam)
    {
        // A null intent and a missing extra both give null, so components must accept a null
        // Bundle in onStart.
        Bundle serviceParam = null;
        if(intent != null)
        {
            serviceParam = intent.getBundleExtra(extraServiceParam);
        }
        return serviceParam;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// SERVICE LIFE-CYCLE
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        if(CoreConfig.DEBUG)
        {
            Log.i(CoreConfig.logTag, "DeviceService - onCreate");
        }

        // Any Throwable from this diagnostic call is logged and swallowed, so creating the service
        // never fails because of it.
        try
        {
            CheckObfuscation.logObfuscationStatus();
        }
        catch (Throwable e)
        {
            Log.e(CoreConfig.logTag, "DeviceService - onCreate: Throwable " + e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy()
    {
        if(CoreConfig.DEBUG)
        {
            Log.v(CoreConfig.logTag, "DeviceService - onDestroy");
        }

        if (serviceFactory != null)
        {
            // Components are torn down before the receiver hears the stop, so a client reacting to
            // that code finds them already destroyed.
            serviceFactory.destroyComponents();
        }
        else
        {
            Log.e(CoreConfig.logTag, "DeviceService - onDestroy _ServiceFactory null");
        }

        cmdCounter = 0;

        if(resultReceiver != null){
            // Sends code 3 to the most recently registered client; if no client ever passed a
            // receiver, nothing is sent.
            resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_STOPPED, null);
        }else{
            Log.e(CoreConfig.logTag, "DeviceService - onDestroy _resultReceiver null");
        }
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// SERVICE LIFE-CYCLE NOTIFIED BY ANDROID
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onTrimMemory(int level)
    {
        // These memory and task callbacks only log; they release nothing and do not stop the
        // service.
        if(CoreConfig.DEBUG)
        {
            Log.v(CoreConfig.logTag, "DeviceService - onTrimMemory ");
        }
    }

    @Override
    public void onLowMemory()
    {
        if(CoreConfig.DEBUG)
        {
            Log.v(CoreConfig.logTag, "DeviceService - onLowMemory");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        if(CoreConfig.DEBUG)
        {
            Log.v(CoreConfig.logTag, "DeviceService - onTaskRemoved ");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///
    /// SERVICE COMMAND HANDLING
    ///
    ///////////////////////////////////////////////////////////////////////////////////////////
    private void handleCommand(Intent intent)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, "DeviceService - handleCommand: onNewCommand _cmdCounter " + cmdCounter);
        }
        // A null intent, as on a sticky restart, skips all processing. The try covers the whole
        // body, so a Throwable from any command is logged instead of crashing the service.
        if (intent != null)
            try
            {
                String serviceName = intent.getStringExtra(DeviceServiceApi.PARAM_SERVICE_NAME);
                String cmd = intent.getStringExtra(DeviceServiceApi.COMMAND);
                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.logTag, "DeviceService - handleCommand, for service " +
                            (serviceName == null ? "(null)" : serviceName) +
                            ", cmd=" +
                            (cmd == null ? "(null)" : cmd));
                }

                boolean firstCommand = false;

                // The new receiver is stored before any reply is sent, so this command's own
                // results already go to it.
                if (intent.hasExtra(DeviceServiceApi.PARAM_RESULT_RECEIVER))
                {
                    resultReceiver = (ResultReceiver) intent.getParcelableExtra(DeviceServiceApi.PARAM_RESULT_RECEIVER);
                }

                // The first command creates the factory and opens its services with the two
                // resource ids, which default to 0 when absent. firstCommand later decides whether
                // the client hears STARTED or ALREADY_STARTED.
                if (serviceFactory == null)
                {
                    firstCommand = true;
                    serviceFactory = new ServiceFactory(this);
                    if (!serviceFactory.openServices(intent.getIntExtra(
                            DeviceServiceApi.PARAM_SERVICE_FACTORY_RES_ID,0),
                            intent.getIntExtra(DeviceServiceApi.PARAM_ACCOUNT_RES_ID, 0)))
                    {
                        Log.e(CoreConfig.logTag, "DeviceService - handleCommand, service stopped because servicefactory.xml is not good");
                        // Returns before any reply, so the client gets no start result, only the
                        // stop code from onDestroy.
                        stopMySelf();
                        return;
                    }
                    else
                    {
                        // When the caller sets PARAM_CHECK_BACKGROUND_REQUIRED, a newly opened
                        // factory that needs no background work ends the service at once.
                        if (intent.getBooleanExtra
                                (DeviceServiceApi.PARAM_CHECK_BACKGROUND_REQUIRED, false))
                        {
                            if (CoreConfig.DEBUG)
                            {
                                Log.d(CoreConfig.logTag, "DeviceService - handleCommand, check if background is required ");
                            }
                            if(!serviceFactory.isBackgroundRequired())
                            {
                                if (CoreConfig.DEBUG)
                                {
                                    Log.d(CoreConfig.logTag, "DeviceService - handleCommand stopping service ");
                                }
                                stopMySelf();
                                return;
                            }
                        }
                    }
                }

                // Intents without a service name do nothing beyond factory creation and receiver
                // registration.
                if (serviceName != null)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.logTag, "DeviceService - stopExiting");
                    }
                    // Every named command cancels a pending stop. The stop thread rechecks the
                    // flag after its wait, and the interrupt cuts its sleep short.
                    exitRequested = false;
                    if (exitThread != null)
                    {
                        exitThread.interrupt();
                    }

                    // Service name can be shortName and class names, try to manage them
                    if (serviceName.equalsIgnoreCase(DeviceServiceApi.ROOT_SERVICE_NAME))
                    {
                        if (cmd != null)
                        {
                            // TODO pass request result receiver info
                            if (cmd.equalsIgnoreCase(DeviceServiceApi.COMMAND_START_SERVICE))
                            {
                                String serviceNameToStart = intent.getStringExtra(DeviceServiceApi.EXTRA_SERVICE_NAME);
                                // On success, the intent variable is reused to build a Bundle
                                // holding only the started component's name, sent with code 4.
                                // Control then falls through to the STARTED or ALREADY_STARTED
                                // reply below, so the client receives two results.
                                if(serviceFactory.startComponent(intent, serviceNameToStart))
                                {
                                    intent = new Intent().putExtra(DeviceServiceApi.EXTRA_SERVICE_NAME,serviceNameToStart);

                                    if(resultReceiver != null){
                                            resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_MANAGER_STARTED, intent.getExtras());
                                         }
                                }

                            }
                            else if (cmd.equalsIgnoreCase(DeviceServiceApi.COMMAND_LOGS))
                            {
                                // Each logging switch changes only when its own extra is present,
                                // so setting HTTP packet logs leaves the debug setting as it was,
                                // and the reverse.
                                if (intent.hasExtra(DeviceServiceApi.PARAM_DEBUG_LOGS))
                                {
                                    CoreConfig.setDebug(intent.getBooleanExtra(DeviceServiceApi.PARAM_DEBUG_LOGS, false));
                                }
                                if (intent.hasExtra(DeviceServiceApi.PARAM_HTTP_PACKETS_LOGS))
                                {
                                    CoreConfig.setEnabled(intent.getBooleanExtra(DeviceServiceApi.PARAM_HTTP_PACKETS_LOGS, false));
                                }
                            }
                            else if (cmd.equalsIgnoreCase(DeviceServiceApi.COMMAND_ON_EXIT_UI))
                            {
                                if(CoreConfig.DEBUG)
                                {
                                    Log.d(CoreConfig.logTag, "DeviceService - handleCommand COMMAND_EXIT_UI ");
                                }

                                // Just try to kill if needed
                                scheduleTryStopMySelf();
                                // Skips the status reply below. The client hears nothing more
                                // until onDestroy sends code 3, if the delayed stop ends the
                                // service.
                                return; // We do not wait to send  resultreceiver command
                            }
                        }
                    }
                    else // A service specified try to launch the associated component service
                    {
                        // The counter is above zero only while dispatchNewCommand runs, which
                        // keeps the stop thread from stopping mid-dispatch. If dispatch throws,
                        // the decrement is skipped and the counter stays raised until stopMySelf
                        // or onDestroy resets it.
                        cmdCounter++;
                        serviceFactory.dispatchNewCommand(serviceName, intent);
                        cmdCounter--;
                    }
                    // Example: the first startService call creates the factory, so firstCommand is
                    // true and code 1 is sent; a later named command that reaches this point
                    // replies with code 2.
                    if (resultReceiver != null)
                    {
                        // TODO check if service has been started ?
                        if(firstCommand)
                        {
                            resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_STARTED, null);
                        }
                        else
                        {
                            resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_ALREADY_STARTED, null);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                Log.e(CoreConfig.logTag, "DeviceService - handleCommand: Throwable " + e.getMessage(), e);
            }
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, "DeviceService - handleCommand: onNewCommand _cmdCounter " + cmdCounter);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / ServiceManager interface implemetation, base methods for Api
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void startComponent(Intent intent, IServiceComponent serviceComponent)
    {
        // Same as onStartComponent without the log: the component gets the EXTRA_SERVICE_PARAM
        // Bundle, or null.
        serviceComponent.onStart(getServiceParam(intent, DeviceServiceApi.EXTRA_SERVICE_PARAM));
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public List<ServiceParserConfig.TServiceComponentClass> loadConfig(int resource)
    {
        // Parses the XML resource with this service's Resources and returns the component
        // descriptions the parser collected; IO and XML errors are logged inside loadAndParse.
        final DeviceServiceParserConfig serviceConfig = new DeviceServiceParserConfig();
        serviceConfig.loadAndParse(getResources(), resource);
        return serviceConfig.getServiceComponents();
    }

    @Override
    public void onEndActionComponent(IServiceComponent component)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, "DeviceService - onEndActionComponent: ");
        }

        // A finished component only schedules a stop check. The service stays up if a named
        // command arrives within the wait or if background work is still required.
        scheduleTryStopMySelf();
    }

    final void stopMySelf()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, "DeviceService - stopMySelf");
        }
        // stopSelf only requests the stop, and onDestroy runs later; the counter is cleared now.
        stopSelf();
        cmdCounter = 0;
    }
    private void scheduleTryStopMySelf()
    {
        // The flag is set before the thread check, so a second request during the wait keeps the
        // stop armed without starting a new thread.
        exitRequested = true;
        if (!exitWaiting)
        {
            exitThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.logTag, "DeviceService - asyncWaitTryStopMySelf COMMAND_EXIT_UI wait ");
                    }
                    exitWaiting = true;
                    // Sleeps 10000 ms (ten seconds). It then acts only if the factory exists and
                    // no named command has cleared exitRequested in the meantime.
                    try
                    {
                        // wait a few seconds before trying to stop the service
                        Thread.sleep(10000);
                        if(LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.logTag, "DeviceService - asyncWaitTryStopMySelf COMMAND_EXIT_UI try to execute");
                        }
                        exitWaiting = false;
                        if (serviceFactory != null && exitRequested)
                        {
                            if(LOCAL_DEBUG)
                            {
                                Log.d(CoreConfig.logTag, "DeviceService - asyncWaitTryStopMySelf COMMAND_EXIT_UI execute");
                            }
                            boolean stopped = false;
                            if (LOCAL_DEBUG)
                            {
                                Log.d(CoreConfig.logTag, "DeviceService - tryStopMySelf: _cmdCounter " + cmdCounter);
                            }
                            // Decision order: a command in dispatch blocks the stop, then a
                            // factory that still requires background work blocks it; only
                            // otherwise is the service stopped.
                            if (cmdCounter > 0)
                            {
                                if (CoreConfig.DEBUG)
                                {
                                    Log.d(CoreConfig.logTag, "DeviceService - tryStopMySelf: not Stopping service due to cmd in progress" + cmdCounter);
                                }
                            }
                            else if (serviceFactory != null && !serviceFactory.isBackgroundRequired())
                            {
                                Log.i(CoreConfig.logTag, "DeviceService - tryStopMySelf Stopping service");
                                stopMySelf();
                                stopped = true;
                            }
                            else
                            {
                                Log.i(CoreConfig.logTag, "DeviceService - tryStopMySelf not allowed to stop service");
                            }
                            if(stopped)
                            {
                                if (CoreConfig.DEBUG)
                                {
                                    Log.d(CoreConfig.logTag, "DeviceService - asyncWaitTryStopMySelf stopping service ");
                                }
                            }
                            else
                            {
                                if (CoreConfig.DEBUG)
                                {
                                    Log.d(CoreConfig.logTag, "DeviceService - asyncWaitTryStopMySelf keeping service as background ");
                                }
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt from a new named command ends the wait without stopping,
                        // and clearing the flag lets a later request start a fresh thread.
                        exitWaiting = false;
                        if(LOCAL_DEBUG)
                        {
                            Log.e(CoreConfig.logTag, "DeviceService -  _exitThread ", e);
                        }
                    }
                }
            });
            exitThread.start();
        }
        else
        {
            if(CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.logTag, "DeviceService - asyncWaitTryStopMySelf thread already ongoing ");
            }
        }
    }
}
