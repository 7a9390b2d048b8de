/*
 * Runs the headless launcher as a started Android service. onStartCommand copies the start
 * intent's extras into instance fields, validates them, optionally goes foreground with a
 * notification, and starts one of three start tasks on startThread; the task builds the shared
 * static helper from those fields. The receivers and preferences listener created in onCreate hold
 * this service, read and overwrite the same fields, and end a run by clearing the static running
 * flag and calling stopSelf. onDestroy unregisters them. While running is set, a further start
 * reports a failure instead of starting again.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.LogImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherIntentService extends Service {

    /**
     * Static, so one value is shared by every caller in the process; it is read and written
     * through the accessors below.
     */
    public static MobileContentTransfer mobileContentTransfer = null;

    /* Remote transfer service interface and its connection */
    public static TransferServiceRemoteInterface transferServiceRemote=null;
    public static ServiceConnection serviceConnection=null;


    public static MobileContentTransfer getMobileContentTransfer() {
        return mobileContentTransfer;
    }

    public static void setMobileContentTransfer(MobileContentTransfer mobileContentTransfer) {
        LauncherIntentService.mobileContentTransfer = mobileContentTransfer;
    }


    public static TransferServiceRemoteInterface getTransferServiceRemoteInterface() {
        return transferServiceRemote;
    }

    public static void setTransferServiceRemoteInterface(TransferServiceRemoteInterface transferServiceRemoteInterface) {
        LauncherIntentService.transferServiceRemote = transferServiceRemoteInterface;
    }

    public static ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public static void setServiceConnection(ServiceConnection serviceConnection) {
        LauncherIntentService.serviceConnection = serviceConnection;
    }

    final String logTag = LauncherIntentService.class.getSimpleName();
    /**
     * Built by whichever start task runs. The exit and transfer-complete receivers release it and
     * set it to null, and a reset calls resetService on it.
     */
    protected static HeadlessMCTHelperRoot helper = null;
    /**
     * Assigned in onStartCommand before the task starts; a reset interrupts it and sets it to
     * null.
     */
    protected static Thread startThread = null;

    /**
     * Static, so it outlives a single start command; it is set when parameters are read and
     * cleared by every stop path.
     */
    private static boolean running = false;
    /**
     * Set in onCreate from whether the target SDK is at least O, and checked before each
     * notification channel deletion.
     */
    public static boolean notificationChannelEnabled = false;

    /**
     * Marks the service as no longer running.
     */
    protected static void clearRunning() {
        LauncherIntentService.running = false;
    }


    /**
     * Looks up the notification manager through the application context and deletes the channel
     * whose id is R.string.v. Any Throwable is swallowed, so a failure here never interrupts a
     * teardown path.
     */
    private void clearNotificationChannel(Context applicationContext) {
        try {
            Context context = applicationContext.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d(logTag, " before clearing off notification " + notificationManager.getNotificationChannels());
            // RestorePrefsListener calls in after checking only the device SDK level, not this
            // flag, so the check here still matters.
            if (notificationChannelEnabled)
                notificationManager.deleteNotificationChannel(context.getString(R.string.v));
            Log.d(logTag, " after clearing off notification " + notificationManager.getNotificationChannels());
        } catch (Throwable ignore) {
        }
    }

    /* Lets the receivers and listeners of this package clear the notification channel. */
    static void clearNotificationChannelFor(LauncherIntentService service, Context context) {
        service.clearNotificationChannel(context);
    }

    /**
     * Extras of the latest start intent; ReadyToPairReceiver later re-broadcasts them unchanged.
     */
    Bundle extras = null;

    /**
     * These fields hold one run's parameters copied from the start extras. The start tasks and
     * receivers read them directly, and PairTransferReceiver can overwrite pairString,
     * transferType and transferMode.
     */
    String accessToken;
    String lcid;
    private String refreshToken ;
    private String uiMode = "";
    String pairString = "";
    String transferType = "";
    String transferMode = "";
    String categorySelection = "";
    String categorySelectionMode = "";
    String downloadDir = "";
    String sessionId = "";
    String uploadServer = "";
    /**
     * Whether a device was passed decides the DC listener's OTG mode.
     */
    UsbDevice otgDevice = null;

    /**
     * Only the value FOREGROUND makes onStartCommand post a notification and call startForeground.
     */
    private String startupMode = "" ;

    /**
     * The RESTORE_INPROGRESS key in here decides whether transfer completion stops the service.
     */
    SharedPreferences restorePrefs;

    private BroadcastReceiver pairTransferReceiver = null;
    private BroadcastReceiver readyToPairReceiver = null;
    private BroadcastReceiver contentSelectionReceiver = null;
    private BroadcastReceiver transferCompleteReceiver = null;
    private BroadcastReceiver appExitReceiver = null;

    /**
     * Created only for hide-mode runs when the DC resource flag is true; it stays null otherwise,
     * which onDestroy checks.
     */
    private DCEventsLListener dcEventsListener = null;

    /**
     * Overwritten from a boolean resource before each hide-mode run.
     */
    private boolean dcEnabled = true;

    /**
     * Created in onCreate but registered only after a start's parameters validate.
     */
    OnSharedPreferenceChangeListener prefsListener;

    /**
     * Set just before the start thread is built; the start tasks and ContentSelectionReceiver read
     * it.
     */
    protected Application application;


    @Override
    public void onCreate() {
        super.onCreate();
        // context is assigned first because every registration below uses it.
        context = getApplicationContext();


        notificationChannelEnabled = MctUtils.isTargetSdkAtLeast(Build.VERSION_CODES.O, context);

        readyToPairReceiver = new ReadyToPairReceiver(this);
        // Four receivers go through registerReceiver and the exit receiver through
        // registerReceiverLocal; onDestroy must unregister each one with the matching method.
        MCTBroadcastManager.getInstance(context).registerReceiver(readyToPairReceiver, new IntentFilter(
                "com.minonia.mct.android.ui.mct_ready_to_pair"));
        pairTransferReceiver = new PairTransferReceiver(this);
        MCTBroadcastManager.getInstance(context).registerReceiver(pairTransferReceiver, new IntentFilter(
                "com.minonia.mct.android.ui.pair_mct_transfer"));
        contentSelectionReceiver = new ContentSelectionReceiver(this);
        MCTBroadcastManager.getInstance(context).registerReceiver(contentSelectionReceiver,new IntentFilter("com.minonia.mct.android.ui.show_content_selection"));
        transferCompleteReceiver = new TransferCompleteReceiver(this);
        MCTBroadcastManager.getInstance(context).registerReceiver(transferCompleteReceiver,new IntentFilter("com.minonia.mct.android.ui.transfer_complete"));
        appExitReceiver = new AppExitReceiver(this);
        MCTBroadcastManager.getInstance(context).registerReceiverLocal(appExitReceiver, new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));

        restorePrefs = getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);

        // Inventory collection starts only when isNotR2g is false, matched by the unregister in
        // onDestroy.
        if (!MctUtils.isNotR2g(context)) {
            ClientInventoryReceiver clientInventoryReceiver = ClientInventoryReceiver.getInstance(this);
            clientInventoryReceiver.startInventory();
        }
        prefsListener = new RestorePrefsListener(this);

        // Deletes the channel at creation, under the same two conditions that each teardown path
        // checks.
        if (LauncherIntentService.notificationChannelEnabled && !MctUtils.isNotR2g(getApplicationContext()))
            clearNotificationChannel(context);
    }

    /**
     * Thread that runs the pair task PairTransferReceiver starts; each pair broadcast replaces it.
     */
    protected Thread pairThread;

    @Override
    public void onDestroy() {
        // Event 2 is sent only when the last run was in hide mode; after an intent without extras
        // uiMode is null and nothing is sent.
        if (uiMode != null && uiMode.contentEquals("hide"))
            MctUpdateBroadcast.sendEvent(context, 2);

        MCTBroadcastManager.getInstance(context).unregisterReceiver(readyToPairReceiver);
        MCTBroadcastManager.getInstance(context).unregisterReceiver(pairTransferReceiver);
        MCTBroadcastManager.getInstance(context).unregisterReceiver(contentSelectionReceiver);
        MCTBroadcastManager.getInstance(context).unregisterReceiver(transferCompleteReceiver);
        MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(appExitReceiver);
        if (dcEventsListener != null) {
            MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(dcEventsListener);
            MCTBroadcastManager.getInstance(context).unregisterReceiverLocal(dcEventsListener);
        }


        if (!MctUtils.isNotR2g(context)) {
            ClientInventoryReceiver clientInventoryReceiver = ClientInventoryReceiver.getInstance(this);
            clientInventoryReceiver.unregisterReceivers();
        }

        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }


    protected Context context = null;
    /**
     * Set to this instance before the start thread is built; the start tasks pass service.service
     * to their helpers.
     */
    protected LauncherIntentService service = null;

    private Object lock = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        // START_STICKY is kept only for a run that starts and for the already-running case. Null
        // intents, resets, a missing uiMode, invalid parameters and fallbacks all return
        // START_NOT_STICKY.
        int retCode = START_STICKY;
        // A sticky restart by the system delivers a null intent; it is logged and not made sticky
        // again.
        if (intent == null) {
            Log.e(logTag, "Intent is null, return");
            retCode = START_NOT_STICKY;
        } else {

            extras = intent.getExtras();
            // extras may be null here; an intent without extras is handled by the null check
            // further down.
            String resetCommand = extras != null ? extras.getString("RESET_COMMAND") : null;
            boolean isResetCommand = false;
            // Only the exact string "true" counts as a reset; any other value falls through to a
            // normal start.
            if (resetCommand != null)
                isResetCommand = resetCommand.contentEquals("true")?true:false;
            if (isResetCommand) {
                // resetCalled is never cleared on this instance, so a second reset to the same
                // service is refused.
                if (resetCalled) {
                    Log.e(LauncherIntentService.class.getSimpleName(), "RESET called twice");
                    retCode = START_NOT_STICKY;
                } else {
                    resetCalled = true;
                    Log.e(LauncherIntentService.class.getSimpleName(), "Going to call reset");
                    // The helper is touched only if a start thread exists. Without a helper yet,
                    // the reset is recorded through setResetRequested. Either way an Abandoned DC
                    // record is sent first.
                    if (startThread != null) {
                        if (helper == null) {
                            Log.e(logTag, "null BART Helper");
                            HeadlessMCTHelperRoot.setResetRequested(true);
                            sendDcRecord("Abandoned", null, null);
                        }else if (helper != null) {
                            sendDcRecord("Abandoned", null, null);
                            Log.e(logTag, "calling  resetCommand");
                            helper.resetService();
                            helper = null;
                        }
                        // The thread is interrupted only after the helper has been reset and
                        // cleared.
                        startThread.interrupt();
                        startThread = null;
                    } else {
                        Log.e(logTag, "null start thread");
                    }
                    // A reset ends the run even when no start thread existed.
                    running = false;
                    stopSelf();
                    if (LauncherIntentService.notificationChannelEnabled && !MctUtils.isNotR2g(getApplicationContext()))
                        clearNotificationChannel(this.context);
                    retCode = START_NOT_STICKY;

                }
            } else if (running) {

                Log.d(logTag, "Service Already running, returning MCT_EVENT_ID_FAILURE_START");
                MctUpdateBroadcast.sendEventWithDetail(this.context, 18, "Transfer In Progress");

            } else {
                // Without extras, uiMode becomes null and the launch-app branch below runs;
                // running stays false.
                if (extras == null) {
                    uiMode = null;

                } else {
                    // Don't start again
                    running = true;
                    accessToken = extras.getString("ACCESS_TOKEN");
                    lcid = extras.getString("LCID");
                    refreshToken = extras.getString("REFRESH_TOKEN");
                    uiMode = extras.getString("UI_MODE");
                    transferMode = extras.getString("TRANSFER_MODE");
                    transferType = extras.getString("TRANSFER_TYPE");
                    categorySelectionMode = extras.getString("CATEGORY_SELECTION_MODE");
                    categorySelection = extras.getString("CATEGORY_SELECTION");
                    pairString = extras.getString("PAIR_STRING");
                    downloadDir = extras.getString("DOWNLOAD_DIR");
                    sessionId = extras.getString("SESSION_ID");
                    uploadServer = extras.getString("UPLOAD_SERVER");
                    // Parcelled USB device, or null when the extra is absent.
                    otgDevice = extras.getParcelable("OTG_DEVICE_PARCEL");
                    startupMode = extras.getString("STARTUP_MODE");
                }

                // Foreground setup happens before uiMode is checked, so the notification is posted
                // even for runs that stop right after.
                if (startupMode != null && startupMode.contentEquals("FOREGROUND")) {
                    String CHANNEL_ID = this.context.getString(R.string.v);// The id of the channel.
                    CharSequence name = this.context.getString(R.string.launcher_notification_channel_name);// The user-visible name of the channel.
                    String description = this.context.getString(R.string.v);// The user-visible description of the channel.

                    Intent notificationIntent = new Intent(this.context.getApplicationContext(), LauncherIntentService.class);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationManager mNotificationManager =
                            (NotificationManager) this.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    int targetsdk = 0;

                    try {
                        targetsdk = getApplicationContext().getApplicationInfo().targetSdkVersion;
                    } catch (Exception e) {
                    }
                    // The effective level is the lower of the app's target SDK and the device SDK,
                    // so a channel is made only when both are at least O. For example, target 30
                    // on a device at 25 gives 25 and takes the older branch. A failed lookup
                    // leaves 0, which also takes it.
                    targetsdk = Math.min(targetsdk, android.os.Build.VERSION.SDK_INT);
                    Notification notification;
                    // PendingIntent used as the notification's content intent.
                    PendingIntent notifyIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (targetsdk >= android.os.Build.VERSION_CODES.O) {
                        // On O and later the channel has to exist before a notification is posted
                        // on it.
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);  // Create a notification channel
                        mChannel.setDescription(description);   // Configure the notification channel.
                        mNotificationManager.createNotificationChannel(mChannel);

                        notification = new NotificationCompat.Builder((this.context.getApplicationContext()))
                                .setContentTitle(this.context.getString(com.bridato.syncdrive.android.launcher.R.string.x))
                                .setSmallIcon(com.bridato.syncdrive.android.launcher.R.drawable.b)
                                .setContentIntent(PendingIntent.getActivity(this.context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                                .setAutoCancel(false).setOnlyAlertOnce(true)
                                .setContentIntent(notifyIntent)
                                .build();
                        notification = MctUtils.withChannel(this.context.getApplicationContext(), notification, CHANNEL_ID);
                    } else {
                        notification = new NotificationCompat.Builder(this.context)
                                .setContentTitle(this.context.getString(com.bridato.syncdrive.android.launcher.R.string.x))
                                .setSmallIcon(com.bridato.syncdrive.android.launcher.R.drawable.b)
                                .setContentIntent(PendingIntent.getActivity(this.context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                                .setAutoCancel(false).setOnlyAlertOnce(true)
                                .setContentIntent(notifyIntent)
                                .build();
                    }
                    // This replaces whatever content intent the builder set with an immutable
                    // PendingIntent on an empty intent.
                    notification.contentIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationManager mNotificationManagers = (NotificationManager)
                            this.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // notify and startForeground use the same id, so both refer to one
                    // notification.
                    mNotificationManagers.notify(RestoreManager.getNotificationId(this.context.getApplicationContext(),
                            false), notification);
                    startForeground(RestoreManager.getNotificationId(getApplicationContext(), false), notification);
                }
                // With no uiMode there is nothing to run. The app's launch intent is opened, or a
                // market details page when the package has none, and the service stops.
                if (uiMode == null) {

                    MctUpdateBroadcast.sendEvent(this.context, 1);
                    Context ctx = getBaseContext();
                    String pkgName = getPackageName();
                    Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
                    if (i == null) {
                        i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + pkgName));
                    }
                    // NEW_TASK is needed because the activity is started from a service context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                    running = false;
                    stopSelf();
                    if (LauncherIntentService.notificationChannelEnabled && !MctUtils.isNotR2g(getApplicationContext()))
                        clearNotificationChannel(this.context);
                    return START_NOT_STICKY;

                }


                // Each value must be one of the listed literals. A null transferType, transferMode
                // or categorySelectionMode is marked invalid.
                boolean invalidParam = !(uiMode.contentEquals("hide") || uiMode.contentEquals("show"));
                if (transferType == null || !(transferType.contentEquals("both") || transferType.contentEquals("p2p")
                        || transferType.contentEquals("cloud") || transferType.contentEquals("fileshare")))
                    invalidParam = true;

                if (transferMode == null || !(transferMode.contentEquals("both") || transferMode.contentEquals("source")
                        || transferMode.contentEquals("target") || transferMode.contentEquals("resume_restore")
                        || transferMode.contentEquals("fileshare")))
                    invalidParam = true;

                if (categorySelectionMode == null || !(categorySelectionMode.contentEquals("show") || categorySelectionMode.contentEquals("hide")))
                    invalidParam = true;


                // Invalid input clears running, sends event 18 and stops before any start thread
                // is made. For example, uiMode "hide", type "p2p", mode "source" and selection
                // mode "show" pass, but mode "restore" fails.
                if (invalidParam) {
                    running = false;
                    MctUpdateBroadcast.sendEventWithDetail(this.context, 18, "Invalid Parameters ");
                    stopSelf();
                    if (LauncherIntentService.notificationChannelEnabled && !MctUtils.isNotR2g(getApplicationContext()))
                        clearNotificationChannel(this.context);
                    retCode = START_NOT_STICKY;
                } else {


                    // Both fields are set just before the task that reads them is built.
                    LauncherIntentService.this.application = getApplication();
                    LauncherIntentService.this.service = LauncherIntentService.this;
                    // p2p with mode both or fileshare uses MctP2PStartTask, other p2p modes use
                    // P2pPairingStartTask, and every other type uses PairingStartTask.
                    if (transferType.contentEquals("p2p")) {
                        if (transferMode.contentEquals("both") || transferMode.contentEquals("fileshare")) {
                            startThread = new Thread(new MctP2PStartTask(this));

                        } else {
                            startThread = new Thread(new P2pPairingStartTask(this));
                        }
                    } else {
                        startThread = new Thread(new PairingStartTask(this));

                    }

                    Log.d(logTag, "Registering shared pref listener");
                    // From here, RESTORE_INPROGRESS changes reach RestorePrefsListener, which can
                    // stop the service.
                    restorePrefs.registerOnSharedPreferenceChangeListener(prefsListener);

                    // Show mode only sends event 1. Hide mode also sets up DC event listening and
                    // the fallback check before sending it.
                    if (uiMode.contentEquals("show")) {

                        MctUpdateBroadcast.sendEvent(service.context, 1);
                    } else {

                        Application appContext = this.application;
                        dcEnabled = service.context.getResources().getBoolean(com.bridato.syncdrive.android.launcher.R.bool.c);
                        if (dcEnabled) {
                            dcEventsListener = new DCEventsLListener();
                            LogImpl logger = new LogImpl();
                            // The logger's debug output follows the app's debuggable flag.
                            boolean isDebugEnabled = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                            logger.setDebugEnabled(isDebugEnabled);
                            dcEventsListener.setLogger(logger);
                            dcEventsListener.setOtgMode(otgDevice != null);

                            // One listener instance is registered for three actions.
                            MCTBroadcastManager.getInstance(context).registerReceiverLocal(dcEventsListener, new IntentFilter(
                                    "com.minonia.mct.android.ui.launcher_dc_event"));
                            MCTBroadcastManager.getInstance(context).registerReceiverLocal(dcEventsListener, new IntentFilter(
                                    "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
                            MCTBroadcastManager.getInstance(context).registerReceiverLocal(dcEventsListener, new IntentFilter(
                                    "com.minonia.mct.transferCommand"));


                        }

                        MctUpdateBroadcast.sendEvent(service.context, 1);

                        // Type "both" starts launcherFallBack as true, and the ternary below can
                        // only switch it on, never off. For example, a hide-mode run of type both
                        // is always rejected as invalid parameters.
                        boolean launcherFallBack = transferType.contentEquals("both");
                        String pairStringArg = extras.getString("PAIR_STRING");

                        launcherFallBack = transferType == "p2p" && (pairStringArg == null || pairStringArg.length() == 0 ||
                                otgDevice == null) ? true : launcherFallBack;
                        String categorySelectionModeArg = extras.getString("CATEGORY_SELECTION_MODE");
                        if (categorySelectionModeArg != null)
                            categorySelectionModeArg.contentEquals("show");
                        // A fallback ends the run after the thread object was built but before it
                        // is started.
                        if (launcherFallBack) {
                            running = false;
                            MctUpdateBroadcast.sendEventWithDetail(service.context, 18, "Invalid Parameters ");
                            stopSelf();
                            if (LauncherIntentService.notificationChannelEnabled && !MctUtils.isNotR2g(getApplicationContext()))
                                clearNotificationChannel(this.context);
                            return START_NOT_STICKY;
                        }
                    }
                    // Reached in show mode and in hide mode when no fallback applied; it is the
                    // only place the start thread begins.
                    startThread.start();


                }
            }
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.

        return retCode;
    }

    /**
     * Lets onStartCommand refuse a second reset on the same instance.
     */
    boolean resetCalled = false;

    /**
     * Packs the record type, plus one key/value pair, into JSON and broadcasts it with the
     * transferCommand action, COMMAND_ID 9 and DC_RECORD_DETAILS. For example,
     * ("SESSION_ID_EVENT", "SESSION_ID", "s1") gives
     * {"DC_RECORD_TYPE":"SESSION_ID_EVENT","SESSION_ID":"s1"}.
     */
    public final void sendDcRecord(String recordType, String parameterKey, String parameterValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DC_RECORD_TYPE", recordType);
            // If either key or value is null the pair is dropped, leaving only the record type.
            if (parameterKey == null || parameterValue == null)
                ;
            else
                jsonObject.put(parameterKey, parameterValue);

            Intent intent = new Intent("com.minonia.mct.transferCommand");
            intent.putExtra("COMMAND_ID", 9);
            intent.putExtra("DC_RECORD_DETAILS", jsonObject.toString());

            MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
