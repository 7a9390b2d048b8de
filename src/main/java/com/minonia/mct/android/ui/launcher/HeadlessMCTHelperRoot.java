/*
 * Runs one headless content-transfer session for a launcher service. The constructor initializes
 * the shared Mct engine with "cloud" and "p2p" storage managers, binds TransferService from a
 * helper thread, and registers local receivers for command broadcasts and source-start events.
 * Commands are dispatched to pairing (QR over Wi-Fi, or OTG), content scanning, partial or full
 * transfer, stop and cancel; most of these run on their own threads and report through
 * MctUpdateBroadcast status events and launcher DC intents. Fields such as serviceInterface,
 * contentRetrieved, the category filter and transferItemsByCategory are shared by these threads
 * without locking. A session ends through stopLauncherService, which broadcasts transfer_complete,
 * and releaseResources, which unregisters every receiver and unbinds the service.
 */
package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.sdk.content.transfer.utilities.TransferService;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.RestoreDetailsImpl;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.BandWidthCalculator;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Implements MtpClient.Listener so that pairOtg can subscribe this instance to OTGManager;
 * deviceRemoved then ends an OTG session when the source device is unplugged.
 */
public class HeadlessMCTHelperRoot implements MtpClient.Listener {

    protected static final String LOG_TAG = HeadlessMCTHelperRoot.class.getSimpleName();
    /**
     * Static, so it outlives a helper instance. It is true only between stopLauncherService
     * registering the DC-upload receiver and that receiver firing; the constructor resets it to
     * false.
     */
    protected static boolean dcUploadPending = false;
    /**
     * Shared by every instance and read by the static calculateMilliseconds for ETA values.
     * onServiceConnected replaces it with a new seeded calculator, and testBandwidth adds its
     * probe samples to it.
     */
    protected static BandWidthCalculator bandWidthCalculator = new BandWidthCalculator();
    /**
     * Static holder for the listener that pairOtg adds to OTGManager; releaseResources removes
     * this same object and sets the field back to null.
     */
    public static MtpClient.Listener otgListener = null;
    /**
     * reset command, must unbind, clean up ASAP, do not send any more broadcasts
     */
    private static boolean resetRequested = false;
    /**
     * Last item count polled from the service while gatherContent scans; the polling loop stops
     * once it reaches 1510 or the retries run out.
     */
    int ItemsCount;
    /**
     * Passed to contentTransfer.initialize in the constructor together with the other engine
     * settings.
     */
    @Inject
    RoutersList mRoutersList;
    /** remote interface of the transfer service */
    protected TransferServiceRemoteInterface serviceInterface = null;
    /**
     * Created on the binder thread; a non-null value means a bind was attempted, and
     * releaseResources unbinds it and clears serviceInterface at the same time.
     */
    ServiceConnection serviceConnection = null;
    /**
     * True from the start of binding until onServiceConnected runs or bindService fails; pairP2p
     * and pairOtg spin on it in 100 ms sleeps before they use serviceInterface.
     */
    protected boolean connecting = false;
    /** application: for resources and the application context */
    protected Application application = null;
    /** context: to bindService */
    protected Context context = null;
    /** port for webserver handling this download */
    private int port = 0;
    /** encryption key handed to the transfer service */
    private String encryptionKey = null;
    /** the host address */
    private String hostAddress = null;
    /**
     * Becomes true when waitForContentRetrieval sees the peer's media retrieved or when
     * gatherContent finishes scanning; waitForContentRetrieval stops polling once it is set.
     */
    boolean contentRetrieved = false;
    /**
     * Parallel to timespanDays: the label at index i maps to the day count at index i, and -1
     * means no time limit.
     */
    protected final String[] timespanLabels = new String[] {"all", "last-3mo", "last-6mo", "last-1yr"};
    protected final Integer[] timespanDays = new Integer[] {-1, 90, 180, 365};
    /**
     * Filled at the end of the constructor from the two arrays, e.g. "last-6mo" to 180;
     * applyCategoryFilter looks timespan names up here.
     */
    protected HashMap<String, Integer> timespanByName = new HashMap<String, Integer>();
    protected Log logger;
    /**
     * Set to true by pairP2p or pairOtg when the transfer mode is "target"; it chooses between the
     * receiving and sending paths in setTransferType, startBackgroundTransfer and
     * collectTransferCategories.
     */
    protected boolean targetMode = false;
    /**
     * gatherContent polls the service at most this many times, 2 seconds apart, so a scan report
     * lasts about 20 seconds at most.
     */
    private final int retryLimit = 10;
    protected String accountToken;
    protected String accountId;
    protected TMOAuthenticator authenticator;
    protected TMODvConfiguration dvConfiguration;
    protected RemoteStorageManager remoteStorage;
    protected MobileContentTransfer contentTransfer;
    protected DefaultMessagingAppUtils messagingAppUtils;
    protected boolean smsWarningShown = false;
    protected Object lock = new Object();
    protected BroadcastReceiver transferCompleteReceiver = null;
    protected BroadcastReceiver transferCommandReceiver = null;
    /**
     * Last transfer mode given to applyCategoryFilter; startBackgroundTransfer stops at the
     * selection screen when it is "show".
     */
    protected String categoryMode = "";
    protected String categorySelection = "";
    /**
     * When true every category is enabled and allTimespanDays applies to all of them; otherwise
     * only the keys of categoryTimespans are enabled.
     */
    protected boolean allCategories = false;
    protected int allTimespanDays = -1;
    /**
     * Category name to day limit, built from a "hide" selection list; a name present with -1 is
     * still enabled, with no time limit.
     */
    protected HashMap<String, Integer> categoryTimespans = new HashMap<String, Integer>();
    protected ItemCollection itemCollection = null;
    protected String extraLabel = "";
    protected String transferType = "";
    protected boolean pendingFlag = false;
    /**
     * Set by deviceRemoved; pairOtg checks it while it waits for the responder folder, to tell a
     * removed device from a plain failure.
     */
    protected boolean otgRemoved = false;
    /**
     * Guards OTGManager.addListener so pairOtg subscribes only once; releaseResources clears it
     * when it unsubscribes.
     */
    protected boolean otgSubscribed = false;
    private BroadcastReceiver progressReceiver = null;
    private BroadcastReceiver sourceStartReceiver = null;
    private BroadcastReceiver dcUploadReceiver = null;
    /**
     * Expected file count and bytes for each category selected for transfer. The progress receiver
     * removes an entry when its category is done, and the session finishes once the map is empty.
     */
    protected Map<String, TransferItems> transferItemsByCategory = new HashMap<String, HeadlessMCTHelperRoot.
            TransferItems>();
    /**
     * Per-category progress sent with every status event 11; cleared and refilled by
     * collectTransferCategories on each transfer start.
     */
    RestoreDetailsImpl restoreDetails = new RestoreDetailsImpl();
    /**
     * Empty means the default Downloads subfolder, which getStorageDir fills in lazily.
     */
    private String storageDirPath = "";

    /** launcher service that owns this helper */
    LauncherIntentService launcherService = null;
    /**
     * Set when a partial transfer is requested before the inventory has arrived; setTransferType
     * clears it and starts the p2p transfer once content is available.
     */
    boolean partialTransferPending = false;
    /**
     * Set when startP2pTransfer has started the engine; the progress receiver and gatherContent
     * log the time since then.
     */
    long elapsed = 0L;
    /**
     * Compare-and-set guard so that only one gatherContent scan runs at a time; every exit path of
     * the scan sets it back to false.
     */
    AtomicBoolean gatheringContent = new AtomicBoolean(false);
    /** item errors of consecutive progress reports */
    int counter = 0;

    /**
     * Requires a non-null app, because the debug flag is read from its ApplicationInfo. Storage
     * managers are built before Mct.initialize so the engine receives both the "cloud" and "p2p"
     * keys, and binding happens once per instance on a helper thread. The receivers registered
     * here stay active until releaseResources unregisters them.
     */
    public HeadlessMCTHelperRoot(LauncherIntentService service, Context context, Application app, String
            accountId, String accountToken, String transferType, String extraLabel) {
        launcherService = service;
        this.context = context;
        application = app;
        this.accountId = accountId;
        this.accountToken = accountToken;
        this.transferType = transferType;
        this.extraLabel = extraLabel;
        // The static flag may still be set by an earlier helper, so each new session starts from
        // false.
        dcUploadPending = false;
        logger = new LogImpl();
        // Debug logging is enabled only when the application is built with FLAG_DEBUGGABLE.
        logger.setDebug((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // resetRequested is static and is cleared only at the end of releaseResources, so a reset
        // from an earlier session can still be pending here.
        logger.d(LOG_TAG, "service reset Command:%s", Boolean.toString(resetRequested));

        authenticator = new TMOAuthenticator(logger);
        authenticator.setCredentials(this.accountId, this.accountToken);

        dvConfiguration = new TMODvConfiguration(this.context);
        remoteStorage = new DvRemoteStorageManager(logger, dvConfiguration, authenticator);

        RemoteStorageManager peerToPeerRemoteStorageManager = new PeerToPeerRemoteStorageManager(logger);
        Map<String, RemoteStorageManager> remoteStorageManagers = new HashMap<String, RemoteStorageManager>();
        // The map keys are the transferType values: startTransfer later looks the manager up with
        // transferType, so "cloud" resolves to remoteStorage and "p2p" to the peer-to-peer
        // manager.
        remoteStorageManagers.put("cloud", remoteStorage);
        remoteStorageManagers.put("p2p", peerToPeerRemoteStorageManager);
        contentTransfer = Mct.getInstance();

        // twoStage comes from resources but is forced to true whenever MctUtils.isNotR2g returns
        // false for this context.
        boolean twoStage = application.getResources().getBoolean(R.bool.l);
        boolean useAnalytics = application.getResources().getBoolean(R.bool.k);
        if (!MctUtils.isNotR2g(context)) {
            twoStage = true;
        }
        // Capacity 5 matches the five call-log and message categories that are excluded when the
        // resource flag is set; otherwise the list stays empty.
        List<String> excludeList = new ArrayList<String>(5);
        if (application.getResources().getBoolean(R.bool.exclude_messages_and_call_logs)) {
            excludeList.add("calllogs.sync");
            excludeList.add("sms.sync");
            excludeList.add("mms.sync");
            excludeList.add("mms.sync.attachments");
            excludeList.add("messages.sync");
        }
        // The engine always receives a non-null exclusion list: a fresh empty list when nothing
        // was excluded, otherwise the five names above.
        contentTransfer.initialize(context, logger, remoteStorageManagers, new
                FileOutputStreamFactoryImpl(new StreamOutputCollection()), application.getResources().getString(R
                .string.f), mRoutersList,
                application.getResources().getBoolean(R.bool.d), application.getResources().getBoolean(R.bool.e),
                application.getResources().getBoolean(R.bool.g), twoStage,
                useAnalytics, excludeList.size() <= 0 ? new ArrayList<String>() : excludeList);

        messagingAppUtils = new DefaultMessagingAppUtils(context, logger, context.getPackageManager());

        // Binding starts only once per instance: a launcher service must exist, and no connection
        // or bind may be in progress.
        if (launcherService != null && serviceConnection == null && !connecting) {
            connecting = true;

            Thread serviceBinder = new Thread(new Runnable() {
                @Override
                public void run() {

                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(final ComponentName name) {
                            logger.d(LOG_TAG, "######HelperRoot onServiceDisconnected():" + name.getClassName());
                        }

                        // On connection it publishes the engine, connection and remote interface
                        // on LauncherIntentService, announces readiness, sends the client version
                        // and a new session id, then seeds a fresh bandwidth calculator from the
                        // service's speed. connecting is cleared at the end even when the binder
                        // is null.
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                            if (serviceBinder != null) {
                                serviceInterface = TransferServiceRemoteInterface.Stub.asInterface(serviceBinder);
                                // published for the screens, which poll the launcher for both
                                LauncherIntentService.setMobileContentTransfer(contentTransfer);
                                LauncherIntentService.setServiceConnection(this);
                                LauncherIntentService.setTransferServiceRemoteInterface(serviceInterface);
                                MCTBroadcastManager.getInstance(context);
                                // transfer_service_ready tells listeners that serviceInterface can
                                // now be used.
                                MCTBroadcastManager.sendBroadcast(new Intent(
                                        "com.minonia.mct.android.ui.transfer_service_ready"));
                                try {
                                    serviceInterface.setClientVersion("14.3.0.0");
                                    logger.d(LOG_TAG, "Compatibility version is set to %s", "14.3.0.0");
                                    try {
                                        // broadcastSessionId needs a non-null serviceInterface,
                                        // which was assigned just above.
                                        broadcastSessionId();
                                        logger.d(LOG_TAG, "(MYSOURCEINFO)  SourceInfo: %s", serviceInterface.getSourceInfo());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    // a fresh calculator, seeded with the service's speed (at least 1193046)
                                    bandWidthCalculator = new BandWidthCalculator();
                                    long wireSize = serviceInterface.getBytesPerSecond();
                                    logger.d(LOG_TAG, "onServiceConnected(): real WireStat(time=%d, size=%d)", 1200L, wireSize);
                                    // A reported speed below the floor is raised to it, e.g.
                                    // 500000 bytes/s becomes 1193046; the sample is then recorded
                                    // as that many bytes in 1200 ms.
                                    if (wireSize < 1193046L) {
                                        logger.d(LOG_TAG, "....too slow; use WireStat(time=%d, size=%d)", 1200L, 1193046L);
                                        wireSize = 1193046L;
                                    }
                                    bandWidthCalculator.add(1200L, wireSize);
                                } catch (Exception e) {
                                    // the calculator may stay unseeded
                                }
                                logger.d(LOG_TAG, "#### Connected to service " + name.getClassName());
                            } else {
                                logger.d(LOG_TAG, "#################HelperRoot serviceInterface == NULL " +
                                        serviceInterface + ", context=" + context);
                            }
                            connecting = false;
                        }
                    };
                    Intent intent = new Intent(context, TransferService.class);
                    // When bindService returns false no callback will come, so this branch reports
                    // DC error 110 and clears connecting itself, letting pairP2p and pairOtg stop
                    // waiting.
                    if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        logger.e(LOG_TAG, "HelperRoot ERROR, unable to bind to service");
                        sendDcErrorEvent(23, 110);
                        connecting = false;
                    }
                }
            });
            serviceBinder.start();
        }

        // Handles two command channels on one intent: a string MCT_TRANSFER_COMMAND (start with an
        // id, or reset) and an integer COMMAND_ID. Both are checked, so one intent can trigger
        // both; a COMMAND_ID of 0 or an unknown value does nothing.
        transferCommandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context ctx, final Intent intent) {
                String action = intent.getAction();
                String transferCommand = intent.getStringExtra(Constants.MCT_TRANSFER_COMMAND);
                logger.d(LOG_TAG, "recv local action:%s, transferCommand: %s", action, transferCommand);

                if (transferCommand != null) {

                    if (transferCommand.contentEquals(Constants.TRANSFER_START)) {
                        // A start without the transfer_start_id extra uses id 0.
                        int transferId = intent.getIntExtra("transfer_start_id", 0);
                        startTransfer(transferId);
                    } else if (transferCommand.contentEquals(Constants.TRANSFER_RESET)) {
                        resetService();
                    }
                }
                // the commands of the launcher's callers; unknown or missing ids (0) are ignored
                switch (intent.getIntExtra("COMMAND_ID", 0)) {
                    // Category selection always uses "hide" mode, so the list is parsed into the
                    // filter at once; a missing selection is answered with status event 24 and
                    // nothing changes.
                    case 1: {
                        logger.d(LOG_TAG, "Received command: Category Selection");
                        String selection = intent.getStringExtra("CATEGORY_SELECTION");
                        if (selection == null) {
                            MctUpdateBroadcast.sendEventWithDetail(context, 24, "Invalid Content Selection parameter");
                            return;
                        }
                        if (!contentRetrieved) {
                            logger.d(LOG_TAG, "Received command: Media is not retrieved yet, this could be a partial transfer");
                        }
                        // The filter is stored even before content arrives, so a transfer started
                        // later, including a pending partial one, uses this selection.
                        applyCategoryFilter("hide", selection);
                        sendInventoryContentsBroadcast();
                        return;
                    }
                    case 2: {
                        logger.d(LOG_TAG, "Received command: Start Transfer");
                        if (isTransferRunning()) {
                            logger.w(LOG_TAG, "Transfer is running, not started again");
                            return;
                        }
                        // run() on this receiver's thread
                        new Thread(new Runnable() {
                            public void run() {
                                logger.d(LOG_TAG, "Received command: calling startTransfer");
                                // An argument of 0 makes startBackgroundTransfer use "cloud" as
                                // the destination; only 1 selects "p2p".
                                startBackgroundTransfer(0);
                            }
                        }).run();
                        return;
                    }
                    case 10: {
                        logger.d(LOG_TAG, "Received command: Start Partial Transfer");
                        if (isTransferRunning()) {
                            logger.w(LOG_TAG, "Transfer is running, not started again");
                            return;
                        }
                        // The extra has the form "name:flag;name:flag"; a missing or empty value
                        // is ignored without a status event.
                        String partial = intent.getStringExtra("PARTIAL_TRANSFER_EXTRA");
                        if (partial != null && partial.length() > 0) {
                            startPartialTransfer(partial);
                        }
                        return;
                    }
                    // stopTransfer blocks this receiver's thread for up to about 5 seconds while
                    // the service winds down, then ends the launcher session.
                    case 3:
                        stopTransfer();
                        return;
                    case 4:
                        logger.d(LOG_TAG, "Received command: Resume Transfer");
                        // No running check here; startBackgroundTransfer makes the same check on
                        // its own thread and returns if a transfer is active.
                        startBackgroundTransfer(0);
                        return;
                    // A running transfer is stopped (status event 13 and the session ends);
                    // otherwise cancelTransfer asks the service to stop and waits, with no time
                    // limit, until it reports inactive.
                    case 5:
                        logger.d(LOG_TAG, "Received command: Cancel Transfer");
                        if (isTransferRunning()) {
                            stopTransfer();
                        } else {
                            cancelTransfer();
                        }
                        return;
                    case 8:
                        releaseContentTransfer();
                        return;
                    case 11:
                        broadcastSessionId();
                        return;
                    // Target mode runs on a new thread because pairP2p can block for a long time:
                    // it waits for the bind, a 3 s connect, a 2000 fetch of source info, and
                    // possibly up to 100 retrieval attempts with 10 s sleeps.
                    case 6: {
                        final String qrCode = intent.getStringExtra("TARGET_MODE");
                        if (qrCode == null) {
                            MctUpdateBroadcast.sendEventWithDetail(context, 27, "Invalid QR Code parameter");
                            return;
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                logger.i(LOG_TAG, "LauncherIntentService.MCT_COMMAND_START_TARGET_MODE_ID  qrCode= " + qrCode);
                                startTargetMode(qrCode);
                            }
                        }).start();
                        return;
                    }
                    // Processing complete is passed on as launcher DC event 1, with no other state
                    // change.
                    case 7: {
                        logger.d(LOG_TAG, "Received command: Processing Complete");
                        Intent processed = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                        processed.putExtra("LAUNCHER_DC_EVENT_ID", 1);
                        MCTBroadcastManager.getInstance(context);
                        MCTBroadcastManager.sendBroadcast(processed);
                        return;
                    }
                }
            }
        };

        // Throughout the class MCTBroadcastManager.getInstance(context) is called before each
        // static send, register or unregister call.
        MCTBroadcastManager.getInstance(this.context);
        MCTBroadcastManager.registerReceiver(transferCommandReceiver,
                new IntentFilter("com.minonia.mct.transferCommand"));
        logger.d(LOG_TAG, "Registered local broadcast receiver for com.minonia.mct.transferCommand");

        // status event 4: this phone is the source of a phone-to-phone transfer (landing's start of
        // sending, source launch); a cloud source has no p2p server
        sourceStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context ctx, final Intent intent) {
                // Only status event 4 starts a scan, and only when this session is not a cloud
                // transfer; intents without MCT_EVENT_ID read as 0 and are ignored.
                if (intent.getIntExtra("MCT_EVENT_ID", 0) == 4 && !"cloud".equals(transferType)) {
                    gatherContent(HeadlessMCTHelperRoot.this.transferType, "source");
                }
            }
        };
        MCTBroadcastManager.registerReceiver(sourceStartReceiver, new IntentFilter(MctUpdateBroadcast.ACTION));

        // Builds the lookup used by applyCategoryFilter, e.g. "last-1yr" maps to 365 and "all"
        // maps to -1.
        for (int i = 0; i < timespanLabels.length; i++) {
            timespanByName.put(timespanLabels[i], timespanDays[i]);
        }
    }

    /**
     * Looks up a category by name; the message categories are merged into one "messages.sync" entry.
     */
    private TransferableCategory findCategory(AllTransferableCategories categories, String name) {
        // remaining and transferredFiles are only summed on the message path; the plain lookup
        // returns the category as stored.
        long remaining = 0L;
        TransferableCategory category = null;
        int transferredFiles = 0;
        if (!TextUtils.isEmpty(name)) {
            // For a non-message name a linear search returns the first category with an equal
            // name, or null; an empty or null name also gives null.
            if (!isMessageCategory(name)) {
                for (int idx = 0; idx < categories.size(); idx++) {
                    if (categories.get(idx).getName().equals(name)) {
                        return categories.get(idx);
                    }
                }
                return category;
            }
            // Any message name, even "sms.sync" alone, sums all four message categories, e.g. sms
            // with 10 items and mms with 5 gives a count of 15 under "messages.sync".
            long sizeInBytes = 0L;
            int count = 0;
            for (int idx = 0; idx < categories.size(); idx++) {
                TransferableCategory messageCategory = categories.get(idx);
                if (isMessageCategory(messageCategory.getName())) {
                    count += messageCategory.getCount();
                    sizeInBytes += messageCategory.getSizeInBytes();
                    remaining += messageCategory.getRemaining();
                    transferredFiles += messageCategory.getTransferredFiles();
                }
            }
            // The combined entry is a new object that does not come from the tallies, so changes
            // to it do not reach the engine.
            category = new TransferableCategory("messages.sync", count, sizeInBytes, remaining);
            category.setTransferredFiles(transferredFiles);
        }
        return category;
    }

    /**
     * Builds a ContentProgress whose hasPermission always returns true; its other callbacks keep
     * ContentProgress's own behaviour.
     */
    private ContentProgress createTransferContentProgress() {
        return new ContentProgress() {
            @Override
            public boolean hasPermission() {
                return true;
            }
        };
    }

    /**
     * Called only from the transfer-complete receiver that collectTransferCategories registers; on
     * API levels at or below KITKAT it does nothing.
     */
    private void restoreDefaultSmsApp() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            messagingAppUtils.disableMessagingComponents();
        }
    }

    public static boolean isDcUploadPending() {
        return dcUploadPending;
    }

    /**
     * Static, so it affects every instance; waitForContentRetrieval and pairP2p poll it, and
     * releaseResources clears it at the very end.
     */
    public static void setResetRequested(boolean requested) {
        resetRequested = requested;
    }

    /**
     * Sets the transport only when one is given, registers the peer, then stores the key. The key
     * is kept even when the service is not bound, so gatherContent can apply it later; a null
     * extra also clears any stored key. Any failure is reported as DC error 202 and logged, with
     * no status event.
     */
    protected final void prepareTransfer(String type, String name, int version, String extra, String transport) {
        try {
            if (serviceInterface != null) {
                if (!TextUtils.isEmpty(transport)) {
                    serviceInterface.setTransport(transport);
                }
                serviceInterface.registerPeer(type, name, version, true);
            }
            encryptionKey = extra;
            if (extra != null && extra.length() > 0 && serviceInterface != null) {
                serviceInterface.setSessionKey(extra);
            }
        } catch (Exception e) {
            sendDcErrorEvent(23, 202);
            logger.d(LOG_TAG, "ERROR, prepareTransfer()", e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the key for later use by gatherContent and sends it to the service at once when it is
     * non-empty and the service is bound; failures are only logged.
     */
    protected final void setEncryptionKey(String key) {
        try {
            encryptionKey = key;
            if (key != null && key.length() > 0 && serviceInterface != null) {
                serviceInterface.setSessionKey(key);
            }
        } catch (Exception e) {
            logger.d(LOG_TAG, "ERROR, setEncryptionKey()", e);
        }
    }

    /**
     * Used by waitForContentRetrieval as the second address it pings on each attempt.
     */
    protected final void setHostAddress(String address) {
        hostAddress = address;
    }

    /**
     * Registers the progress receiver, which tracks this transfer to its end, then starts the
     * storage manager for transferType on a new thread with the given id. Only failures on the
     * calling thread reach the catch, which sends status event 14 and ends the session.
     */
    protected final void startTransfer(final int startId) {

        try {
            // the receiver is registered only once; the repeated call has no effect
            registerProgressReceiver(new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
            registerProgressReceiver(new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));

            final RemoteStorageManager remoteStorageManager =
                    Mct.getInstance().getRemoteStorageManagers().get(transferType);
            Thread serviceBinder = new Thread(new Runnable() {
                final RemoteStorageManager useStorage = remoteStorageManager;

                @Override
                public void run() {
                    useStorage.beginTransfer(serviceInterface, startId);
                }
            });
            serviceBinder.start();
        } catch (Exception e) {
            MctUpdateBroadcast.sendEvent(context, 14);
            stopLauncherService();
        }
    }

    /**
     * Records that a partial transfer is wanted, then asks the service on a new thread for the
     * listed inventory. The transfer starts at once if the inventory is already there; otherwise
     * setTransferType starts it when content arrives. Any failure sends status event 14 and ends
     * the session.
     */
    protected final void startPartialTransfer(final String inventory) {
        logger.d(LOG_TAG, "partial transfer: %s", inventory);
        partialTransferPending = true;

        final boolean[] isDestCloud = new boolean[1];
        isDestCloud[0] = false;

        Thread backgroundTransfer = new Thread(new Runnable() {
            public void run() {
                try {
                    List<String> categories;

                    // The category list only feeds the log line below, e.g. "photos:1;music:0"
                    // gives [photos, music].
                    if (inventory == null || inventory.length() == 0) {
                        categories = null;
                    } else {
                        String[] inventories = inventory.split(";");
                        categories = new ArrayList<String>();
                        String[] split;
                        for (String category : inventories) {
                            if (category != null && category.length() > 0) {
                                split = category.split(":");
                                if (split != null) {

                                    categories.add(split[0]);
                                }
                            }
                        }
                    }
                    logger.d(LOG_TAG, "categories: %s", categories);

                    // Only p2p transfers pass a storage path, the Downloads subfolder from
                    // getStorageDir; cloud transfers pass null.
                    String storagePath = null;
                    if (transferType.contentEquals("p2p")) {
                        logger.i(LOG_TAG, "transfer mode is p2p");
                        storagePath = getStorageDir().getAbsolutePath();
                    }
                    serviceInterface.getItemsFromUserInventory(inventory, 40000, storagePath, 100000, true);
                    boolean retrieved = serviceInterface.isInventoryRetrieved();
                    logger.d(LOG_TAG, "mServiceInterface.getItemsFromUserInventory(), retrieved: %b", retrieved);
                    // the categories flagged ":1" are transferred, e.g. "photos:1;music:0" gives "photos:all;"
                    String partialCategories = "";
                    for (String entry : inventory.split(";")) {
                        if (entry.contains(":1")) {
                            partialCategories = partialCategories + entry.replace(":1", ":all") + ";";
                        }
                    }
                    // also applied before the inventory arrives, for the transfer that waits for it
                    applyCategoryFilter("hide", partialCategories);
                    logger.d(LOG_TAG, "partial transfer cat:%s", partialCategories);
                    // When the inventory is already retrieved the transfer starts with 1, the
                    // "p2p" destination; otherwise partialTransferPending stays true.
                    if (retrieved) {
                        logger.d(LOG_TAG, "Media retrieved starting transfer");
                        startBackgroundTransfer(1);
                    } else {
                        logger.d(LOG_TAG, "Media not retrieved will start partial transfer once inventory arrives");
                    }
                } catch (Exception e) {
                    MctUpdateBroadcast.sendEvent(context, 14);
                    stopLauncherService();
                }
            }
        });
        backgroundTransfer.start();
    }

    /**
     * A category listed in categoryTimespans counts as enabled even with -1 as its limit.
     */
    protected final boolean isCategoryEnabled(String category) {
        boolean result = allCategories || (categoryTimespans.get(category) != null);
        return result;
    }

    /**
     * Parses a selection only in "hide" mode. An "all.sync" selection enables every category with
     * an optional shared timespan; otherwise each "name:timespan" entry goes into
     * categoryTimespans. The mode is stored even when the list is null.
     */
    protected final void applyCategoryFilter(String transferMode, String categoryList) {
        if (transferMode != null) {
            categoryMode = transferMode;
        }
        if (transferMode == null || categoryList == null) {
            return;
        }
        // In "show" mode the selection is left untouched, because the content-selection screen
        // chooses the categories.
        if (!transferMode.contentEquals("hide")) {
            return;
        }
        categorySelection = categoryList;
        if (categorySelection.contentEquals("all.sync:all") || categorySelection.contentEquals("all.sync")) {
            allCategories = true;
            allTimespanDays = -1;
        } else if (categorySelection.contains("all.sync")) {
            allCategories = true;
            int delimiter = categorySelection.lastIndexOf(":");
            if (delimiter > 1) {
                String timespanName = categorySelection.substring(delimiter + 1);
                Integer days = timespanByName.get(timespanName.trim());
                allTimespanDays = days != null ? days : -1;
            }
        } else { // process category list, e.g. contacts.sync:all;photos.sync:last-1yr
            // Any earlier per-category selection is replaced.
            // "contacts.sync:all;photos.sync:last-1yr" gives contacts at -1 and photos at 365; an
            // unknown timespan keeps the category at -1, and an entry with no colon past index 1
            // is dropped.
            allCategories = false;
            categoryTimespans.clear();
            String[] categories = categorySelection.split(";");
            for (int i = 0; i < categories.length; i++) {
                String category = categories[i];
                int delimiter = category.lastIndexOf(":");
                if (delimiter > 1) {
                    String timespanName = category.substring(delimiter + 1);
                    if (timespanByName.get(timespanName.trim()) != null) {
                        categoryTimespans.put(category.substring(0, delimiter), timespanByName.get(timespanName
                                .trim()));
                        logger.d(LOG_TAG, "Added transfer cat:" + category);
                    } else {
                        logger.d(LOG_TAG, "Invalid timespan:" + category);
                        categoryTimespans.put(category.substring(0, delimiter), -1);
                    }
                } else {
                    logger.d(LOG_TAG, "Invalid Category:" + category);
                }
            }
        }
    }

    /**
     * Unlisted categories and the all-categories default both give -1, meaning no time limit.
     */
    protected final int getTimespan(String category) {
        int result = -1;
        if (allCategories) {
            result = allTimespanDays;
        } else if (categoryTimespans.get(category) != null) {
            result = categoryTimespans.get(category);
        }
        return result;
    }

    /**
     * Blocks for up to 100 attempts with 10 s sleeps between them. Each attempt pings the gateway
     * and hostAddress (results are only logged), asks the service to retrieve the peer's media,
     * then reads the retrieved flag. Returns contentRetrieved, or false at once when a reset is
     * requested; attempts still count when the service is not bound.
     */
    private boolean waitForContentRetrieval() {
        int sleepTime = 10000;
        int attempt = 0;
        boolean bContinueTransfer = false;
        long startTime = System.currentTimeMillis();
        while (!resetRequested && !contentRetrieved && (attempt < 100)) {
            String cmd = "ping -c 1 " + getGatewayAddress();
            String result = runShellCommand(cmd, false).trim();
            result = result.replaceAll("[\r\n]", "");
            logger.e(LOG_TAG, "GATEWAY PING (TARGET)", result);
            cmd = "ping -c 1 " + hostAddress;
            result = runShellCommand(cmd, false).trim();
            result = result.replaceAll("[\r\n]", "");
            logger.e(LOG_TAG, "HOST PING (TARGET)", result);
            try {
                logger.d(LOG_TAG, "mServiceInterface.getMedia(), attempt: %d", attempt);
                if (serviceInterface != null) {
                    logger.d(LOG_TAG, "have mServiceInterface:  localVer=%s", serviceInterface.getSdkVersion());
                    serviceInterface.retrievePeerMedia(40000, null, 100000, true);
                    contentRetrieved = serviceInterface.isMediaRetrieved();
                }
                logger.d(LOG_TAG, "mServiceInterface.getMedia(), retrieved: %b, t: %d", contentRetrieved, System
                        .currentTimeMillis() - startTime);
            } catch (RemoteException e) {
                logger.d(LOG_TAG, "ERROR: isContentRetrieved()", e);
            }
            // Checked right after the remote call so that a reset ends the wait without another 10
            // s sleep.
            if (resetRequested) {
                return bContinueTransfer;
            }
            if (!contentRetrieved) {
                try {
                    logger.d(LOG_TAG, "mServiceInterface.getMedia(), sleep(): %d", sleepTime);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            attempt++;
        }
        bContinueTransfer = contentRetrieved;
        return bContinueTransfer;
    }

    /**
     * will set the transfer type (cloud/p2p) and kick off after that triggers scanning
     *
     * @param _transferType
     */
    protected final void setTransferType(String _transferType) {
        transferType = _transferType;
        // The engine's destination is set first, so everything started below uses it.
        contentTransfer.setDestination(transferType);

        boolean bContinueTransfer = false;

        if (transferType.contentEquals("p2p") && targetMode) {
            // With an OTG device the inventory is fetched, bandwidth measured and a pending
            // partial transfer started on a new thread; the caller returns at once either way.
            if (isMobileTransferAvailable()) {
                Thread getInventory = new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (isMobileTransferAvailable()) {
                                OTGManager.getInstance().startTransfer();
                            }
                            logger.d(LOG_TAG, "calling testBandwidth");
                            testBandwidth(new int[] {2097152});
                            allTimespanDays = -1;
                            // cleared first, so a second arrival cannot start the transfer twice
                            if (partialTransferPending) {
                                partialTransferPending = false;
                                logger.d(LOG_TAG, "Inventory arrived, starting partial transfer");
                                startBackgroundTransfer(1);
                            }
                        } catch (Exception e) {
                            MctUpdateBroadcast.sendEvent(context, 14);
                            stopLauncherService();
                        }
                    }
                });
                getInventory.start();
                if (isMobileTransferAvailable()) {
                    return;
                }
                return;
            } else {
                // The Wi-Fi path blocks the caller, which is why startTargetMode runs on its own
                // thread.
                bContinueTransfer = waitForContentRetrieval();
                logger.d(LOG_TAG, "bContinueTransfer = %s", String.valueOf(bContinueTransfer));
                // On failure a reset ends quietly; otherwise DC error 998 (OTG present) or 202 is
                // sent, followed by status event 17.
                if (!bContinueTransfer) {
                    if (resetRequested) {
                        return;
                    }
                    sendDcErrorEvent(23, isMobileTransferAvailable() ? 998 : 202);
                    MctUpdateBroadcast.sendEvent(context, 17);
                } else if (partialTransferPending) {
                    partialTransferPending = false;
                    logger.d(LOG_TAG, "Inventory arrived, starting partial transfer");
                    startBackgroundTransfer(1);
                }
            }
        } else {
            // A source loads the "p2p" collection and a target loads the "cloud" one; 0 then makes
            // startBackgroundTransfer use the "cloud" destination.
            int fromWhereContentToBeFetched = 0;
            if (targetMode) {
                itemCollection = contentTransfer.getItemCollection("cloud", getContentProgress());
            } else {
                itemCollection = contentTransfer.getItemCollection("p2p", getContentProgress());
            }
            // A null collection is reported as status event 21 and no transfer starts.
            if (itemCollection == null) {
                MctUpdateBroadcast.sendEventWithDetail(context, 21, "No contents on cloud or device for this user");
            } else {
                startBackgroundTransfer(fromWhereContentToBeFetched);
            }
        }
        // Only reached as true on the Wi-Fi p2p target path once content was retrieved; it
        // publishes the inventory and registers a LOCALE peer.
        if (bContinueTransfer) {
            sendInventoryContentsBroadcast();
            Thread getLocaleAck = new Thread(new Runnable() {
                public void run() {
                    // prepareTransfer also stores its null key, so any encryptionKey held before
                    // is cleared here.
                    prepareTransfer("LOCALE", "", 0, null, null);
                }
            });
            getLocaleAck.start();
            // the link speed, then, when nothing was selected, all categories with no timespan limit
            new Thread(new Runnable() {
                public void run() {
                    testBandwidth(new int[] {2097152});
                    if (categorySelection.length() == 0) {
                        allCategories = true;
                        allTimespanDays = -1;
                    }
                }
            }).start();
        }
    }

    /**
     * Runs the command and collects its standard output line by line, each line ending in "\n",
     * until end of stream; on any exception it returns "". Only standard output is read, and the
     * process is destroyed afterwards.
     */
    private static String runShellCommand(String command, boolean skipError) {
        String line = "";
        String output = "";
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = inputReader.readLine()) != null) {
                output += line + "\n";
            }
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
            output = "";
        }
        return output;
    }

    /** gateway address of the current Wi-Fi network as a dotted quad. **/
    private String getGatewayAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String address = "";
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            int ip = dhcpInfo.gateway;
            address = (ip & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + ((ip >>> 8) & 0xFF);
        }
        return address;
    }

    /**
     * Runs on the source: resets the service, starts its server, broadcasts the value read from
     * getCount as the port (event 26), registers the p2p peer and reapplies a stored key. It then
     * polls the item count in an AsyncTask until the scan completes. A second call while a scan is
     * running only logs.
     */
    protected final void gatherContent(String transferType, String transferMode) {
        logger.d(LOG_TAG, "TIME TO gatherContent(): transferType=%s, transferMode=%s", transferType, transferMode);

        if (gatheringContent.compareAndSet(false, true)) {
            if (serviceInterface != null) {
                logger.d(LOG_TAG, "PREPARE TO START THE SERVER");
                try {

                    serviceInterface.reset();
                    boolean started = serviceInterface.startServer(0, false);
                    // A failed start or RemoteException clears the guard, so a later source-start
                    // event can try again.
                    if (!started) {
                        logger.e(LOG_TAG, "Unable to start Server!!!!");
                        gatheringContent.set(false);
                        return;
                    }
                    logger.e(LOG_TAG, "LOOKUP THE PORT");
                    port = serviceInterface.getCount();
                    MctUpdateBroadcast.sendEventWithDetail(context, 26, "" + port);
                    serviceInterface.registerPeer("p2p", "", 0, false);
                    if (encryptionKey != null && encryptionKey.length() > 0 && serviceInterface != null) {
                        serviceInterface.setSessionKey(encryptionKey);
                    }
                } catch (RemoteException e) {
                    logger.d(LOG_TAG, "Error on startServer()", e);
                    gatheringContent.set(false);
                    return;
                }
                String cmd = "ping -c 1 " + getGatewayAddress();
                String result = runShellCommand(cmd, false).trim();
                result = result.replaceAll("[\r\n]", "");
                logger.d(LOG_TAG, "GATEWAY PING (SOURCE) %s", result);
                // onPreExecute resets partial progress to 0 and sends event 34; doInBackground
                // polls every 2 s and publishes each count as MCT_PACKET_ADDED; onPostExecute
                // marks content retrieved, sets progress 100 and sends event 6. Counts 300, 900
                // and 1600 stop the loop after the third poll, about 6 s.
                new AsyncTask<Void, String, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        logger.d(LOG_TAG, "CONTENT-SCAN: Content scanning is about to start");
                        Mct.getInstance().setPartialProgress(0);
                        MctUpdateBroadcast.sendEvent(context, 34);
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        if (serviceInterface != null) {
                            int retries = retryLimit;
                            ItemsCount = 0;
                            while (ItemsCount < 1510 && retries > 0) {
                                try {
                                    ItemsCount = serviceInterface.getCount();
                                    logger.d(LOG_TAG, "service::getCount() %d ", ItemsCount);
                                    publishProgress(ItemsCount + "");
                                } catch (RemoteException e1) {
                                    logger.d(LOG_TAG, "ERROR service getCount()", e1);
                                }
                                retries--;
                                try {
                                    Thread.sleep(2000L); // poll the service progress
                                } catch (InterruptedException e) {
                                    logger.e(LOG_TAG, "ERROR sleep", e);
                                }
                            }
                        }
                        // The result is always false and onPostExecute ignores it, so completion
                        // is reported the same way whether or not the count reached 1510.
                        return false;
                    }

                    @Override
                    protected void onProgressUpdate(String... message) {
                        MctUpdateBroadcast.sendEventWithDetail(context, Constants.MCT_PACKET_ADDED, message[0]);
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // cleared first: the next source start (event 4) gathers again
                        gatheringContent.set(false);
                        logger.d(LOG_TAG, "TIS 1:getCount=" + ItemsCount + ", elapsed=" +
                                (System.currentTimeMillis() - elapsed));
                        contentRetrieved = true;
                        Mct.getInstance().setPartialProgress(100);
                        MctUpdateBroadcast.sendEvent(context, 6);
                    }
                }.execute();
            } else {
                logger.d(LOG_TAG, "Service is not connected");
            }
        } else {
            logger.d(LOG_TAG, "CONTENT-SCAN: already gathering - wait for completion! (%b)", gatheringContent.get());
        }
    }

    // sends the inventory received on the target as per-category content reports

    protected final void sendInventoryContentsBroadcast() {
        logger.d(LOG_TAG, "sendInventoryContentsBroadcast: Sending the broadcast for the inventory contents " +
                "received on target");

        Map<String, TransferItems> inventoryItems = new HashMap<String, TransferItems>();
        long settCount = 0;
        long settAmount = 0;
        boolean validSettToBeAdded = false;
        long messageBytes = 0;
        int messageCount = 0;
        for (Map.Entry<String, Item> itemsEntry : contentTransfer.getItemMap().entrySet()) {
            Item item = itemsEntry.getValue();
            logger.d(LOG_TAG, "sendInventoryContentsBroadcast: Key: " + itemsEntry.getKey() + " Size: " + item.getSize());
            if (itemsEntry.getKey().equals("settings.sync")) {
                settCount += item.getCount();
                settAmount += item.getSize();
                logger.d(LOG_TAG, "Settings Inventory: Key: " + itemsEntry.getKey() + " Size: " + item.getSize());
                validSettToBeAdded = true;
            } else if (itemsEntry.getKey().equals("sms.sync") || itemsEntry.getKey().equals("mms.sync")) {
                messageCount += item.getCount();
                messageBytes += item.getSize();
            } else if (itemsEntry.getKey().equals("mms.sync.attachments")) {
                messageBytes += item.getSize();
            } else if (itemsEntry.getKey().equals("contacts.sync.nonTransferrable")) {
                contentTransfer.setCategoryStatus("contacts.sync.nonTransferrable", false, 0);
            } else {
                logger.d(LOG_TAG, "Got standard category: Key: " + itemsEntry.getKey() + " Size: " + item.getSize());
                inventoryItems.put(itemsEntry.getKey(), new TransferItems(itemsEntry.getKey(), item.getCount(),
                        item.getSize()));
            }
        }
        // For example sms with 40 items and 8000 bytes, mms with 10 items and 20000 bytes, and
        // attachments of 50000 bytes give messages.sync with 50 items and 78000 bytes; attachments
        // add bytes only.
        if (messageCount > 0) {
            inventoryItems.put("messages.sync", new TransferItems("messages.sync", messageCount, messageBytes));
        }

        if (validSettToBeAdded) {
            inventoryItems.put("settings.sync", new TransferItems("settings.sync", settCount, settAmount));
            logger.d(LOG_TAG, "Settings Inventory:  Total Size: " + settAmount);

        }

        final RestoreDetails details = getRestoreDetails();

        // Entries from getCategories, filtered by allTimespanDays, take precedence over the
        // item-map entries built above.
        for (TransferableCategory tc : contentTransfer.getCategories(allTimespanDays, false)) {
            inventoryItems.put(tc.getName(), new TransferItems(tc.getName(), tc.getCount(), tc.getSizeInBytes()));
        }

        for (Map.Entry<String, TransferItems> inventoryItem : inventoryItems.entrySet()) {

            logger.d(LOG_TAG, "Got Content Category = " + inventoryItem.getKey() + " Files: " + (int) inventoryItem
                    .getValue().getFileCount() + " Size:" + inventoryItem.getValue().getSize());

            TransferItems txi = inventoryItems.get(inventoryItem.getKey());
            // For zero-byte contacts, messages or call logs the file count is multiplied by 1024,
            // e.g. 3 becomes 3072, before it is cast to int.
            if (txi.getSize() == 0 && (inventoryItem.getKey().equals("contacts.sync") ||
                    inventoryItem.getKey().equals("messages.sync") ||
                    inventoryItem.getKey().equals("calllogs.sync"))) {
                txi.setFileCount(1024 * txi.getFileCount());
            }
            ItemCategory ic = new ItemCategory(inventoryItem.getKey(), (int) txi.getFileCount(), 0, 0, txi.getSize(), 0);
            details.setCategory(inventoryItem.getKey(), ic);
            // a separate instance for the broadcast, the one above goes to the DC thread
            RestoreDetails broadcastDetails = getRestoreDetails();
            broadcastDetails.setCategory(inventoryItem.getKey(), ic);
            MctUpdateBroadcast.buildAndSendEvent(context, 22, broadcastDetails,
                    null, "Inventory Contents Status");
        }

        // Inventory DC stats are recorded on a separate thread, and only when MctUtils.isNotR2g
        // returns false for this context.
        Thread sendDcEventRestoreDetails = new Thread(new Runnable() {
            final RestoreDetails inventoryDetails = details;

            public void run() {
                if (!MctUtils.isNotR2g(context)) {
                    DataCollectionUtils.getInstance().recordMCT2gContentStats(inventoryDetails,
                            DataCollectionEvents.DCEvents.DC_RESTORE_DETAILS_INVENTORY);
                }
            }
        });
        sendDcEventRestoreDetails.start();
        MctUpdateBroadcast.buildAndSendEvent(context, 23, details, null, "Inventory Contents Complete");
        logger.d(LOG_TAG, "Sent broadcast Inventory Contents Complete");
    }

    protected final void releaseContentTransfer() {
        contentTransfer.stop();
    }

    /**
     * An argument of 1 makes the destination "p2p"; every other value makes it "cloud". The work
     * runs on a new thread that returns early if a transfer is already active, stops at the
     * selection screen in "show" mode, and does nothing when an OTG device is present, since
     * setTransferType drives that path.
     */
    protected final void startBackgroundTransfer(int fromWhereContentToBeFetched) {
        try {

            final int fromWhereContentFetched = fromWhereContentToBeFetched;
            Thread backgroundTransfer = new Thread(new Runnable() {
                public void run() {
                    if (isTransferRunning()) {
                        logger.d(LOG_TAG, "Start Transfer::Transfer is already running, returning");
                        return;
                    }
                    Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                    intent.putExtra("LAUNCHER_DC_EVENT_ID", 22);
                    MCTBroadcastManager.getInstance(context);
                    MCTBroadcastManager.sendBroadcast(intent);
                    // in "show" mode the selection screen decides the categories
                    if (categoryMode.contentEquals("show")) {
                        logger.d(LOG_TAG, "Sending the broadcast to show content selection screen");
                        MCTBroadcastManager.getInstance(context);
                        MCTBroadcastManager.sendBroadcast(new Intent("com.minonia.mct.android.ui.show_content_selection"));
                        return;
                    }

                    if (!isMobileTransferAvailable()) {
                        String destination = "cloud";
                        if (fromWhereContentFetched == 1) {
                            destination = "p2p";
                        }

                        List<String> selectedCategories = null;
                        // The explicit category list goes only to p2p transfers with a
                        // per-category selection; in every other case null is passed.
                        if (!allCategories && "p2p".equals(destination)) {
                            selectedCategories = new ArrayList<String>();
                            selectedCategories.addAll(categoryTimespans.keySet());
                        }
                        int processedItems = contentTransfer.startTransfer(destination, targetMode,
                                allTimespanDays, selectedCategories);
                        // rebuilt on every start: the selected categories that the progress tracks
                        transferItemsByCategory.clear();
                        restoreDetails.clearCategories();
                        collectTransferCategories();

                        // A source only waits for the peer to request data; a target also calls
                        // startTransfer, which registers the progress receiver and begins the
                        // storage manager with the same 0 or 1.
                        if (!targetMode) {
                            logger.d(LOG_TAG, "waiting for pending transfer on source, processedItems = %d",
                                    processedItems);
                        } else {
                            startTransfer(fromWhereContentFetched);
                            logger.d(LOG_TAG, "startTransfer::isBackupRestoreTransferStarted = true");
                        }
                    }
                }
            });
            backgroundTransfer.start();
        } catch (Exception e) {
            MctUpdateBroadcast.sendEvent(context, 14);
            stopLauncherService();
        }
    }

    /**
     * Creates and registers the receiver only when none exists, so repeated calls keep the first
     * filter. The receiver unregisters itself when a report is marked finished; releaseResources
     * removes it in every other case.
     */
    private void registerProgressReceiver(IntentFilter intentFilter) {
        if (progressReceiver == null) {
            progressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context ctx, final Intent intent) {
                    String action = intent.getAction();
                    logger.d(LOG_TAG, "recv progress local action:%s", action);

                    boolean finished = intent.getBooleanExtra(Constants.MCT_TRANSFER_FINISHED_ID, false);
                    boolean cancelled = intent.getBooleanExtra(Constants.MCT_TRANSFER_CANCELLED_ID, false);
                    int progress = intent.getIntExtra("PROGRESS_ID", 0);

                    // A cancelled report ends the session, yet the rest of this report is still
                    // processed.
                    if (cancelled) {
                        MctUpdateBroadcast.sendEvent(context, 14);
                        stopLauncherService();
                    }
                    if (finished) {

                        logger.d(LOG_TAG, "MCT Progress: PROGRESS_ID= %d, done", progress);
                        MCTBroadcastManager.getInstance(context);
                        MCTBroadcastManager.unregisterReceiver(progressReceiver);
                        progressReceiver = null;

                        // The benchmark time is only logged on a Wi-Fi source, where elapsed was
                        // set by startP2pTransfer.
                        if (!targetMode && !isMobileTransferAvailable()) {
                            long timeToTransfer = System.currentTimeMillis() - elapsed;
                            logger.i(LOG_TAG, "<Benchmark-Test>: Total time taken for the transfer in sec = "
                                    + timeToTransfer / 1000 + "s ");
                        }
                    }

                    Bundle bundle = intent.getBundleExtra("progress");
                    AllTransferableCategories tallies = (AllTransferableCategories) bundle.getSerializable("tallies");
                    String categoryName = bundle.getString("item_category_name");
                    int errorCount = bundle.getInt("item_error_count");
                    // errors of consecutive reports add up; a report without errors starts again from 0
                    if (errorCount > 0) {
                        counter += errorCount;
                        int extendedError = bundle.getInt("item_extended_error", 0);
                        logger.d(LOG_TAG, "item error #%d reported, extended err=%d, last exception=%s", counter,
                                extendedError, bundle.getString("item_last_exception", ""));
                        if (extendedError > 0) {
                            sendDcErrorEvent(23, extendedError);
                        }
                    } else {
                        counter = 0;
                    }
                    // no tallies, or 10 errors in a row: the connection is lost
                    if (tallies == null || counter >= 10) {
                        logger.d(LOG_TAG, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", "error",
                                counter);
                        MctUpdateBroadcast.sendEvent(context, 14);
                        sendDcErrorEvent(23, 201);
                        stopLauncherService();
                        return;
                    }
                    if (categoryName == null) {
                        logger.d(LOG_TAG, "Current Category name is null");
                        return;
                    }
                    // For a message name findCategory returns the combined "messages.sync" tally,
                    // which matches the combined entry looked up below.
                    TransferableCategory category = findCategory(tallies, categoryName);
                    if (category == null) {
                        return;
                    }
                    TransferItems items = transferItemsByCategory.get(categoryName);
                    // the message categories are tracked under their combined entry
                    if (items == null && (categoryName.contentEquals("mms.sync.attachments")
                            || categoryName.contentEquals("mms.sync") || categoryName.contentEquals("sms.sync"))) {
                        items = transferItemsByCategory.get("messages.sync");
                        categoryName = "messages.sync";
                    }
                    if (items == null) {
                        return;
                    }
                    long transferred = 0L;
                    // When remaining is larger than the total, e.g. 1200 against 1000, transferred
                    // stays 0 rather than going negative.
                    if (category.getSizeInBytes() >= category.getRemaining()) {
                        transferred = category.getSizeInBytes() - category.getRemaining();
                    }
                    logger.d(LOG_TAG, "Current Category: %s, total bytes: %d, remaining bytes: %d, total files: %d, "
                            + "completed files: %d", category.getName(), category.getSizeInBytes(),
                            category.getRemaining(), category.getCount(), category.getTransferredFiles());
                    restoreDetails.updateCategory(category.getName(), true, transferred, category.getTransferredFiles());
                    try {
                        restoreDetails.setBytesPerSecond(serviceInterface.getBytesPerSecond());
                        logger.d(LOG_TAG, "Current Category eta " + restoreDetails.getRemainingBytes());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        logger.d(LOG_TAG, "Exception in mServiceInterface.getBytesPerSecond");
                    }
                    MctUpdateBroadcast.buildAndSendEvent(context, 11, restoreDetails, categoryName, "Transfer In Progress");
                    // A category counts as done only when both its expected file count and its
                    // expected bytes are reached; once no category is left, status event 12 is
                    // sent and finishTransfer ends the session at once.
                    if (items.getFileCount() <= category.getTransferredFiles() && items.getSize() <= transferred) {
                        logger.d(LOG_TAG, "Transfer complete for Current Category: " + category.getName());
                        transferItemsByCategory.remove(categoryName);
                        if (transferItemsByCategory.size() <= 0) {
                            logger.d(LOG_TAG, "Transfer complete for all categories ");
                            MctUpdateBroadcast.sendEvent(context, 12);
                            finishTransfer(0);
                        }
                    }
                }
            };
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.registerReceiver(progressReceiver, intentFilter);
        }
    }

    /**
     * Returns a fresh object on each call, so separate broadcasts do not share category maps; the
     * ETA is 0 while no calculator exists.
     */
    protected final RestoreDetails getRestoreDetails() {
        return new RestoreDetailsImpl() {
            /** the time that the details' bytes take at the link speed that the launcher measured */
            @Override
            public long getEtaSeconds() {
                return calculateMilliseconds(getTotalBytes()) / 1000;
            }
        };
    }

    /** Relays the scan as status events (5 a category's count, 6 scanned, 17 an error or the end). */
    private ContentProgress getContentProgress() {
        final ContentProgress obj = new ContentProgress() {
            @Override
            public boolean hasPermission() {
                return true;
            }

            @Override
            public void onError(Exception exception) {
                MctUpdateBroadcast.buildAndSendEvent(context, 17, null, null, "Scanning Complete");
            }

            @Override
            public void onFinished() {
                logger.d(LOG_TAG, "Scanning is canceled!");
                MctUpdateBroadcast.buildAndSendEvent(context, 17, null, null, "Scanning Complete");
            }

            @Override
            public void onItemError(String category, Exception exception) {
                logger.d(LOG_TAG, "Scanning category=%s error!", exception, category);
                MctUpdateBroadcast.buildAndSendEvent(context, 17, null, null, "Scanning Complete");
            }

            // Sends status event 5 for one category, with its total and transferred counts cast to
            // int and no byte sizes.
            @Override
            public void onItemInfo(String category, ProgressInfo progressInfo) {
                ItemCategory itemCategory = new ItemCategory(category, (int) progressInfo.getTotal(),
                        (int) progressInfo.getTransferred(), 0, 0L, 0L);
                RestoreDetails details = getRestoreDetails();
                details.setCategory(itemCategory.getName(), itemCategory);
                MctUpdateBroadcast.buildAndSendEvent(context, 5, details, category, "Scanning in Progress");
            }

            @Override
            public void onItemProgress(String category, long size) {
                logger.d(LOG_TAG, "Scanning category=%s is complete, size=%d", category, size);
                MctUpdateBroadcast.buildAndSendEvent(context, 6, null, category, "Scanning Complete");
            }

            @Override
            public void onProgress(ProgressInfo progressInfo) {
                logger.d(LOG_TAG, "Scanning in progress...");
            }

            @Override
            public void onStarted() {
                logger.d(LOG_TAG, "Scanning is complete!");
                MctUpdateBroadcast.buildAndSendEvent(context, 6, null, null, "Scanning Complete");
            }
        };
        return obj;
    }

    /**
     * Waits for the bind to finish, decodes the QR, and treats the source as found only when the
     * QR address is non-empty and an HTTP connection to its device name and version port succeeds.
     * It sends event 7 (found) or 8 (not found), registers the peer with the QR's key and
     * transport, applies the category filter, and hands off to setTransferType, checking for a
     * reset before and after.
     */
    protected final void pairP2p(String transferMode, String qr, String categoryMode, String categorySelection) {
        try {
            while (connecting) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            logger.d(LOG_TAG, "ERROR in QRCode recognition: %s", e);
        }
        logger.d(LOG_TAG, "pairP2p: QR code: " + qr + " Transfer Mode: " + transferMode + " Category Mode: " + categoryMode);
        QRCode _QRCode = null;
        _QRCode = new QRCode(qr);

        SsidGetter ssidGetter = SsidGetter.getInstance();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String localSSID = "";
        if (wifi != null) {
            localSSID = ssidGetter.getSsid(wifi, logger);
        }
        boolean found = false;

        if (!TextUtils.isEmpty(_QRCode.getAddress())) {
            String sourceSSID = _QRCode.getAddress();
            // The SSID comparison is only logged; reachability alone decides between events 7 and
            // 8.
            boolean sameWifiNetwork = sourceSSID.equalsIgnoreCase(localSSID);

            logger.i(LOG_TAG, "P2P-FLOW-TARGET: Compared sourceSSID=%s and localSSID=%s; result=%b", sourceSSID,
                    localSSID, sameWifiNetwork);
            found = isSourceReachable(_QRCode.getDeviceName(), _QRCode.getVersion());
        }
        if (!found) {
            MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
        } else {
            MctUpdateBroadcast.sendEventWithDetail(context, 7, null);
        }

        // A reset here releases resources without stopping or cancelling anything, since no
        // transfer has started yet.
        if (resetRequested) {
            logger.d(LOG_TAG, "pairP2p: Calling reset 1");
            releaseResources();
        } else {
            prepareTransfer("p2p", _QRCode.getDeviceName(), _QRCode.getVersion(), _QRCode.getExtra(), _QRCode
                    .getSuffix());
            if (transferMode.contentEquals("source")) {
            } else if (transferMode.contentEquals("target")) {
                // In target mode the source-info fetch sends a second event 7 or 8, so listeners
                // can get two pairing results for one call.
                targetMode = true;
                try {
                    String sourceInfo = serviceInterface.fetchSourceInfo(2000);
                    if (sourceInfo == null || sourceInfo.isEmpty()) {
                        logger.d(LOG_TAG, "SourceInfo is null WiFi pairing failed");
                        MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
                    } else {
                        MctUpdateBroadcast.sendEventWithDetail(context, 7, null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    logger.d(LOG_TAG, "Exception in getSourceInfoJSONString WiFi pairing failed");
                    MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
                    // Error code for P2P-Module initialization
                    sendDcErrorEvent(23, 202);
                }
            }
            applyCategoryFilter(categoryMode, categorySelection);
            if (resetRequested) {
                logger.d(LOG_TAG, "pairP2p: Calling reset 2");
                resetService();
            } else {
                setTransferType("p2p");

                if (resetRequested) {
                    logger.d(LOG_TAG, "pairP2p: Calling reset 3");
                    resetService();
                }
            }
        }
    }

    /**
     * Uses the given USB device or searches for one, initializes OTGManager with it, subscribes
     * this listener once, and waits for the source's responder folder. It then applies the mode
     * and filter and calls setTransferType("p2p"). Only a device removed while waiting stops the
     * method early; a plain pairing failure sends event 8 and continues.
     */
    protected final void pairOtg(String transferMode, UsbDevice otgDevice, String categoryMode, String
            categorySelection) {
        boolean foudOTGDevice = false;
        try {
            while (connecting) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            logger.d(LOG_TAG, "ERROR in PairOtg: %s", e);
        }
        logger.d(LOG_TAG, "pairOtg: USB device: " + (otgDevice != null ? otgDevice.getDeviceName() : null)
                + " Transfer Mode: " + transferMode + " Category Mode: " + categoryMode + "Category Selection: "
                + categorySelection);

        if (otgDevice != null) {
            logger.d(LOG_TAG, "setOTGMode (1) : " + otgDevice.getDeviceName());
            OTGManager.initialize(context, logger, null).setOtgDevice(otgDevice);
            foudOTGDevice = true;
        } else {
            otgDevice = OTGManager.findOtgDevice(context);
            if (otgDevice != null) {
                logger.d(LOG_TAG, "setOTGMode (2) : " + otgDevice.getDeviceName());
                OTGManager.initialize(context, logger, null).setOtgDevice(otgDevice);
                MctUpdateBroadcast.sendEventWithDetail(context, 31, "Target is paired with OTG source device");
                foudOTGDevice = true;
            }
        }

        logger.d(LOG_TAG, " doOTGSubscribe : " + otgSubscribed);

        if (!otgSubscribed) {
            otgSubscribed = true;
            otgListener = this;
            OTGManager.initialize(context, logger, null).addListener(otgListener);
            logger.d(LOG_TAG, "doOTGSubscribe addListener subscribed: ");
        }

        if (!foudOTGDevice) {
            logger.d(LOG_TAG, "OTG_PAIRING FAILED");
            MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
        } else {
            logger.d(LOG_TAG, "OTG_DEVICE_PAIRED");
            MctUpdateBroadcast.sendEventWithDetail(context, 31, null);
        }

        OTGManager mManager = OTGManager.getInstance();
        // With no active responder folder it waits; when the wait fails, a removed device ends
        // pairing, while any other failure only sends event 8.
        if (mManager.findActiveResponderFolder() == null) {
            if (otgRemoved) {
                logger.d(LOG_TAG, "OTG_DEVICE REMOVED");
                MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
                return;
            } else if (mManager.waitForResponderFolder()) {
                // wait for the responder folder to be present on the source device
            } else {
                if (otgRemoved) {
                    logger.d(LOG_TAG, "OTG_DEVICE REMOVED");
                    MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
                    return;
                } else {
                    logger.d(LOG_TAG, "OTG_PAIRING FAILED");
                    MctUpdateBroadcast.sendEventWithDetail(context, 8, null);
                }
            }
        }

        if (transferMode.contentEquals("source")) {
        } else if (transferMode.contentEquals("target")) {
            targetMode = true;
        }

        // The empty key passed here is stored as encryptionKey, so gatherContent will not send a
        // session key afterwards.
        prepareTransfer("p2p", "", 0, "", "");
        applyCategoryFilter(categoryMode, categorySelection);
        setTransferType("p2p");
    }

    /**
     * Connects with a 3 s connect timeout and counts the source as reachable once the connection
     * opens. Reading the response code may still fail: an EOFException keeps the result true,
     * while any other exception makes it false. The connection is always disconnected before
     * returning.
     */
    private boolean isSourceReachable(String host, int port) {
        boolean isReachable = false;

        HttpURLConnection con = null;
        try {
            logger.i(LOG_TAG, "P2P-FLOW-TARGET: findSource(): 'pinging' %s:%d", host, port);
            con = (HttpURLConnection) new URL("http://" + host + ":" + port).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(3000);// set timeout to 3 seconds
            con.connect();
            isReachable = true;
        } catch (Exception e) {
            logger.d(LOG_TAG, "Error, findSource(): probably timeout...", e);
            isReachable = false;
        }
        if (isReachable && con != null) {
            try {
                int code = con.getResponseCode();
                logger.i(LOG_TAG, "P2P-FLOW-TARGET: findSource(): response=%d", code);
            } catch (EOFException eof) {
                logger.i(LOG_TAG, "P2P-FLOW-TARGET: findSource(): problem reading response...", eof);
            } catch (Exception e) {
                logger.i(LOG_TAG, "P2P-FLOW-TARGET: Error, findSource(): ", e);
                logger.i(LOG_TAG, "P2P-FLOW-TARGET: e.getMessage()=%s", (e == null ? "null" : e.getMessage()));
                isReachable = false;
            }
        }
        if (con != null) {
            con.disconnect();
        }
        return isReachable;
    }

    /**
     * Passing null as the selection makes applyCategoryFilter store "hide" and return, so any
     * earlier selection stays in force.
     */
    public final void startTargetMode(String QRCodeString) {
        pairP2p("target", QRCodeString, "hide", null);
    }

    /**
     * Each call makes a new random UUID, announces it as launcher DC event 24 and hands it to the
     * service; with no bound service nothing happens.
     */
    protected final void broadcastSessionId() {
        // generate a session id for DC
        if (serviceInterface != null && context != null) {
            String sessionId = UUID.randomUUID().toString();
            android.util.Log.d(LOG_TAG, "Current transfer session id=" + sessionId);
            Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
            intent.putExtra("LAUNCHER_DC_EVENT_ID", 24);
            intent.putExtra("APP_SESSION_ID", sessionId);
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.sendBroadcast(intent);

            try {
                serviceInterface.setPairingSessionId(sessionId);
            } catch (RemoteException e) {
                logger.e(LOG_TAG, "unable to set session id", e);
            }
        }
    }

    /**
     * Fills transferItemsByCategory and restoreDetails with every enabled category that has items.
     * Message categories are combined into "messages.sync", which is added only on a target; the
     * non-transferrable contacts category is skipped. On a target with messages it also registers
     * a receiver that restores the default SMS app when transfer_complete arrives.
     */
    protected final void collectTransferCategories() {
        long messageBytes = 0;
        int messageCount = 0;
        for (Map.Entry<String, Item> itemsEntry : contentTransfer.getItemMap().entrySet()) {
            Item item = itemsEntry.getValue();
            if (itemsEntry.getKey().equals("sms.sync") || itemsEntry.getKey().equals("mms.sync")) {
                messageCount += item.getCount();
                messageBytes += item.getSize();
            } else if (itemsEntry.getKey().equals("mms.sync.attachments")) {
                messageBytes += item.getSize();
            } else if (itemsEntry.getKey().equals("contacts.sync.nonTransferrable")) {
            } else if (item.getCount() > 0 && isCategoryEnabled(itemsEntry.getKey())) {
                transferItemsByCategory.put(itemsEntry.getKey(), new TransferItems(itemsEntry.getKey(),
                        item.getCount(), item.getSize()));
                ItemCategory ic = new ItemCategory(itemsEntry.getKey(), item.getCount(), 0, 0, item.getSize(), 0);
                restoreDetails.setCategory(itemsEntry.getKey(), ic);
            }
        }
        if (messageCount > 0 && isCategoryEnabled("messages.sync") && targetMode) {
            logger.d(LOG_TAG, "Showing non default SMS app warning for messages:" + Integer.toString(messageCount));
            smsWarningShown = true;
            if (smsWarningShown) {
                transferItemsByCategory.put("messages.sync", new TransferItems("messages.sync", messageCount,
                        messageBytes));
                ItemCategory ic = new ItemCategory("messages.sync", messageCount, 0, 0, messageBytes, 0);
                restoreDetails.setCategory("messages.sync", ic);
                logger.d(LOG_TAG, "Creating a transfer completed receiver to restore default SMS app");
                transferCompleteReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context ctx, final Intent intent) {
                        logger.d(LOG_TAG, "Transfer completed, restoring default SMS app");
                        restoreDefaultSmsApp();
                    }
                };

                MCTBroadcastManager.getInstance(context);
                MCTBroadcastManager.registerReceiver(transferCompleteReceiver,
                        new IntentFilter("com.minonia.mct.android.ui.transfer_complete"));
            }
        }
    }

    /**
     * Defaults to a folder under the public Downloads directory and creates it when missing; the
     * result of mkdirs is not checked.
     */
    public final File getStorageDir() {
        if (TextUtils.isEmpty(storageDirPath)) {
            File test = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            storageDirPath = test.getAbsolutePath() + "/Mobile Content Transfer";
        }

        File temp = new File(storageDirPath);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        return temp;
    }

    public final void setStorageDirPath(String path) {
        storageDirPath = path;
    }

    /**
     * Only steps[0] is measured, e.g. a 2097152-byte probe taking 1000 ms adds that sample; a
     * failed probe adds 1 byte in 1 ms. The resulting rate goes to the service, followed by DC
     * device details: the OTG source status and link speed, or the Wi-Fi peer's details.
     */
    protected final void testBandwidth(int[] steps) {
        for (int idx = 0; idx <= 0; idx++) {

            int size = steps[idx];
            long msTime;
            long startTime = System.currentTimeMillis();
            if (pingWithSize(size)) {
                msTime = System.currentTimeMillis() - startTime;
                bandWidthCalculator.add(msTime, size);
                logger.d(LOG_TAG, "successful ping: size=%d, speed=%d (bytes/sec)", size, bandWidthCalculator
                        .getBytesPerSecond());

            } else {
                bandWidthCalculator.add(1, 1);
            }
        }

        if (serviceInterface != null) {
            try {
                serviceInterface.setBytesPerSecond(bandWidthCalculator.getBytesPerSecond());
                logger.d(LOG_TAG, "perceived service speed=%d (bytes/sec)", serviceInterface.getBytesPerSecond());

                if (isMobileTransferAvailable()) {

                    DataCollectionUtils.getInstance().recordEvent(context,
                            DataCollectionEvents.DCEvents.DC_SOURCE_DEVICE_DETAILS,
                            new JSONObject(OTGManager.getInstance().getSourceDcStatus()), null);

                    JSONObject mct = new JSONObject();
                    mct.put("link_speed", bandWidthCalculator.getAverageTransferRate());
                    DataCollectionUtils.getInstance().recordEvent(context,
                            DataCollectionEvents.DCEvents.DC_OTG_DETAILS, mct, null);
                } else {

                    DataCollectionUtils.getInstance().recordEvent(context, DataCollectionEvents.DCEvents
                            .DC_SOURCE_DEVICE_DETAILS, new JSONObject(serviceInterface.getPeerDeviceDetails(40000)), null);
                }
            } catch (Exception e) {
                logger.d(LOG_TAG, "ERROR testBandWidth()", e);
            }
        }
    }

    /**
     * Fetches a probe file of the given size into a temporary path named as the storage directory
     * path with the current milliseconds appended, then deletes it. Only a RemoteException counts
     * as failure; any other exception still returns true.
     */
    private boolean pingWithSize(int size) {
        boolean result = true;
        File dummy = new File(getStorageDir().getAbsolutePath() + String.valueOf(System.currentTimeMillis()));
        try {
            serviceInterface.fetchProbeFile(size, dummy.getAbsolutePath());
        } catch (RemoteException e) {
            logger.d(LOG_TAG, "ERROR ping(%d)", e, size);
            result = false;
        } catch (Exception e) {
            logger.d(LOG_TAG, "ERROR ping()", e);
        }

        if (dummy.exists()) {
            dummy.delete();
        }
        return result;
    }

    /**
     * Calculate Milliseconds
     */

    protected static long calculateMilliseconds(long bytes) {

        long ms = 0;
        if (bandWidthCalculator != null) {
            ms = bandWidthCalculator.calculateMilliseconds(bytes);
        }
        return ms;
    }

    /**
     * When the resource flag requests a DC upload, transfer_complete is sent only after
     * upload_dc_records_completed arrives, and dcUploadPending stays true until then. Otherwise
     * transfer_complete is broadcast at once.
     */
    protected final void stopLauncherService() {

        final boolean dcUpload = context.getResources().getBoolean(R.bool.c);
        dcUploadPending = false;

        if (dcUpload) {
            logger.d(LOG_TAG, "Registering the broadcast receiver for dc upload complete");
            dcUploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context ctx, final Intent intent) {
                    logger.d(LOG_TAG, "DC upload completed, stopping the launcher Service");
                    dcUploadPending = false;
                    MCTBroadcastManager.getInstance(context);
                    MCTBroadcastManager.sendBroadcast(new Intent("com.minonia.mct.android.ui.transfer_complete"));
                }
            };

            // register dc upload broadcast
            logger.d(LOG_TAG, "createDcUploadCompleteReceiver");
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.registerReceiver(dcUploadReceiver,
                    new IntentFilter("com.minonia.mct.android.ui.upload_dc_records_completed"));
            dcUploadPending = true;
        } else {
            logger.d(LOG_TAG, "Stopping the launcher Service");
            Intent intent = new Intent("com.minonia.mct.android.ui.transfer_complete");
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.sendBroadcast(intent);
        }

    }

    /** Ends the session after the delay: the OTG transfer stops, the service finishes, the launcher stops. */
    protected final void finishTransfer(final int delayMillis) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (delayMillis > 0) {
                        Thread.sleep(delayMillis);
                    }
                    // Without a bound service nothing is sent, and stopLauncherService is not
                    // called either.
                    if (serviceInterface != null) {
                        try {
                            if (isMobileTransferAvailable()) {
                                OTGManager otgManager = OTGManager.initialize(application.getApplicationContext(), logger,
                                        null);
                                if (otgManager != null) {
                                    otgManager.stopTransfer();
                                }
                            }
                            logger.d(LOG_TAG, "Sending userFinished");
                            serviceInterface.finish();
                            stopLauncherService();
                        } catch (RemoteException e) {
                            logger.e(LOG_TAG, "Error mServiceInterface.userFinished()", e);
                        }
                    }
                } catch (InterruptedException e) {
                    logger.e(LOG_TAG, "Error mServiceInterface.userFinished()", e);
                }
            }
        }).start();
    }

    /**
     * Does nothing unless transferType is "p2p". The engine starts on a new thread after the
     * optional delay, and elapsed marks the start for the benchmark log; any failure sends status
     * event 14 and ends the session.
     */
    protected final void startP2pTransfer(final int sleepSeconds) {
        if (transferType.contentEquals("p2p")) {
            Thread pTransfer = new Thread(new Runnable() {
                int seconds = 0;

                {
                    seconds = sleepSeconds;
                }

                public void run() {
                    try {
                        if (seconds != 0) {
                            Thread.sleep(seconds * 1000);
                        }
                        contentTransfer.startP2pTransfer();
                        elapsed = System.currentTimeMillis();
                    } catch (Exception e) {
                        if (logger != null) {
                            logger.e(LOG_TAG, "startP2pTransfer: " + e.getMessage());
                        }
                        MctUpdateBroadcast.sendEvent(context, 14);
                        stopLauncherService();
                    }
                }
            });
            pTransfer.start();
        }
    }

    /**
     * Blocks its caller: a running transfer is stopped (status event 13, session end) and an idle
     * one is cancelled, the OTG transfer being cancelled first in either case; releaseResources
     * always follows.
     */
    public final void resetService() {
        logger.d(LOG_TAG, "RESET COMMAND");

        if (isTransferRunning()) {
            if (isMobileTransferAvailable()) {
                OTGManager mOtgManager = OTGManager.initialize(application.getApplicationContext(), logger, null);
                mOtgManager.cancelTransfer();
            }
            stopTransfer();
        } else {
            if (isMobileTransferAvailable()) {
                OTGManager mOtgManager = OTGManager.initialize(application.getApplicationContext(), logger, null);
                mOtgManager.cancelTransfer();
            }
            cancelTransfer();
        }
        releaseResources();
    }

    /**
     * Unsubscribes from OTG, stops the engine's threads and removes responder folders (only when
     * MctUtils.isNotR2g is true), unregisters every receiver, then unbinds. resetRequested is
     * cleared last, so the loops that poll it keep seeing the reset until cleanup is done.
     */
    public final void releaseResources() {

        logger.d(LOG_TAG, "doOTGUnSubscribe : " + otgSubscribed);

        if (otgSubscribed) {
            otgSubscribed = false;
            OTGManager.initialize(context, logger, null).removeListener(otgListener);
            logger.d(LOG_TAG, "doOTGUnSubscribe removeListener un-subscribed: ");
            otgListener = null;
        }
        if (MctUtils.isNotR2g(context)) {
            {
                Mct.getInstance().stopThreads();
                // remove the source response folders.
                OTGManager.removeSourceResponderFolders();
            }
        }

        logger.d(LOG_TAG, "Unregistering Receivers");
        if (transferCommandReceiver != null) {
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.unregisterReceiver(transferCommandReceiver);
            transferCommandReceiver = null;
        }
        if (transferCompleteReceiver != null) {
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.unregisterReceiver(transferCompleteReceiver);
            transferCompleteReceiver = null;
        }
        if (sourceStartReceiver != null) {
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.unregisterReceiver(sourceStartReceiver);
            sourceStartReceiver = null;
        }
        if (progressReceiver != null) {
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }

        if (dcUploadReceiver != null) {
            MCTBroadcastManager.getInstance(context);
            MCTBroadcastManager.unregisterReceiver(dcUploadReceiver);
            dcUploadReceiver = null;
        }

        logger.d(LOG_TAG, "Unbinding from mobileContentTransfer Service");

        // Unbinding errors are ignored, but the connection and interface are always set to null,
        // so later calls see the service as unbound.
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            } finally {
                serviceConnection = null;
                serviceInterface = null;
            }
        }
        resetRequested = false;
    }

    /**
     * Asks the service to stop on a new thread, then waits on the calling thread in 500 ms steps,
     * with no time limit, while the service reports a transfer as active.
     */
    protected final void cancelTransfer() {
        logger.d(LOG_TAG, "cancelTransfer::");
        Thread cancelTransfer = new Thread(new Runnable() {
            public void run() {
                try {
                    if (serviceInterface != null) {
                        logger.d(LOG_TAG, "Sending cancelTransfer (1)");
                        serviceInterface.stop();
                    }
                } catch (RemoteException e) {
                    logger.d(LOG_TAG, "Exception in cancelTransfer");
                }
            }
        });
        cancelTransfer.start();
        while (isTransferRunning()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service to stop the transfer on a new thread, then waits at most 10 steps of 500
     * ms, about 5 s, before sending status event 13 and ending the session whether or not the
     * transfer has stopped.
     */
    protected final void stopTransfer() {
        logger.d(LOG_TAG, "stopTransfer::");
        Thread stopTransfer = new Thread(new Runnable() {
            public void run() {
                try {
                    if (serviceInterface != null) {
                        logger.d(LOG_TAG, "Sending stopTransfer (2)");
                        serviceInterface.stopTransfer();
                    }
                } catch (RemoteException e) {
                    logger.d(LOG_TAG, "Exception in stopTransfer");
                }
            }
        });
        stopTransfer.start();
        int iteration = 0;

        while (isTransferRunning() && iteration < 5000) {
            try {
                Thread.sleep(500);
                iteration += 500;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MctUpdateBroadcast.sendEvent(context, 13);
        stopLauncherService();
    }

    /** are we still in backup or restore mode? return, whether the service is running. */
    final boolean isTransferRunning() {
        boolean isTransferInProgressStatus = false;
        try {
            if (serviceInterface != null && serviceInterface.isActive()) {
                isTransferInProgressStatus = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isTransferInProgressStatus;
    }

    /**
     * The four names that findCategory, sendInventoryContentsBroadcast and
     * collectTransferCategories treat as one messages category.
     */
    static boolean isMessageCategory(String key) {
        return "messages.sync".equals(key) || "sms.sync".equals(key) || "mms.sync".equals(key)
                || "mms.sync.attachments".equals(key);
    }

    /**
     * The intent always carries launcher DC event id 23 together with the given errorCode.
     */
    protected final void sendDcErrorEvent(int action, int errorCode) {
        Intent intent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
        intent.putExtra("LAUNCHER_DC_EVENT_ID", 23);
        intent.putExtra("LAUNCHER_DC_ERROR_CODE", errorCode);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {
        logger.d(LOG_TAG, "OTG deviceAdded " + usbDevice.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {
        logger.d(LOG_TAG, "OTG deviceRemoved");
        otgRemoved = true;
        if (HeadlessMCTHelperRoot.this.isMobileTransferAvailable()) {
            OTGManager.getInstance().stopTransfer();
            MctUpdateBroadcast.sendEventWithDetail(context, 32, "OTG source " +
                    "removed");
            stopLauncherService();
        }
    }

    @Override
    public void sourceModeStopped() {
    }

    @Override
    public void sourceModeStarted() {
    }

    /**
     * Returns false until contentTransfer is set; otherwise it is the engine's report of whether
     * an OTG device is present.
     */
    public final boolean isMobileTransferAvailable() {
        boolean result = false;
        if (contentTransfer != null) {
            result = contentTransfer.isOtgDevicePresent();
        }
        return result;
    }

    /**
     * Class to Store the number of items to be transfered along with the size of the items per category/type.
     */
    protected class TransferItems {

        protected String category = "";
        private long fileCount = 0;
        private long size = 0;

        TransferItems(String catName, long count, long amount) {
            this.category = catName;
            this.fileCount = count;
            this.size = amount;
        }

        public void setFileCount(long count) {
            this.fileCount = count;
        }

        public long getFileCount() {
            return fileCount;
        }

        public long getSize() {
            return size;
        }
    }

}
