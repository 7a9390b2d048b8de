package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.minonia.mct.sdk.MCTBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.restore.RestoreCategoryInfo;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.db.ItemInfo;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.PeerToPeerFile;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.client.Authenticate;
import com.minonia.p2p.handlers.client.GeneratePin;
import com.minonia.p2p.handlers.client.GetSourceInfo;
import com.minonia.p2p.handlers.client.SetGlobalStatus;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The binder that TransferService hands to its clients: keeps the session's settings and drives
 * the shared transfer state (TransferHandler) and the Mct session. On the sending phone it runs
 * the p2p Server (answered by TransferServerCallback); on the receiving phone a p2p Client pairs
 * with it, fetches its inventory and downloads and restores the pending categories. A cloud
 * transfer (peer type "cloud") uploads the pending content to the cloud storage, or downloads and
 * restores it, in the same way.
 */
public class ServiceWrapper {

    final TransferService service;
    public final TransferServiceRemoteInterface.Stub binder;

    private String clientVersion;
    private String sessionId;
    private String transport;
    private String encryptionKey;
    private String peerType;
    private String peerName;
    private int peerVersion;
    private String sourceInfo;
    private String deviceDetails;
    private long bytesPerSecond;
    private long probeSize;
    private String probePath;
    private int port;
    private boolean serverRunning;
    private boolean mediaRetrieved;
    private boolean inventoryRetrieved;
    private int inventoryCount;
    private String peerHost;
    private int peerPort;
    private String pairingPin;
    private String announcedPin;
    private String dataCollection;
    private String qrExtra;
    private String p2pId;
    private long connectionTimeoutMs;
    private int retryCount;
    private int retryWaitSeconds;
    private final java.util.Map<String, String> pairs = new java.util.HashMap<String, String>();
    private final TransferServerCallback serverCallback;
    private Server server;
    private volatile Client client;
    private volatile boolean authenticated;

    static final String LOCAL_VERSION = "19.1.0.9";

    public ServiceWrapper(TransferService service) {
        this.service = service;
        this.serverCallback = new TransferServerCallback(service);
        this.binder = new TransferServiceRemoteInterface.Stub() {
            @Override
            public void setClientVersion(String version) {
                clientVersion = version;
            }

            @Override
            public String getSourceInfo() {
                return sourceInfo;
            }

            @Override
            public void setPairingSessionId(String id) {
                sessionId = id;
            }

            @Override
            public long getBytesPerSecond() {
                return bytesPerSecond;
            }

            @Override
            public void setBytesPerSecond(long speed) {
                bytesPerSecond = speed;
            }

            @Override
            public void setTransport(String value) {
                transport = value;
            }

            @Override
            public String getSdkVersion() {
                return LOCAL_VERSION;
            }

            @Override
            public void registerPeer(String type, String name, int version, boolean remote) {
                peerType = type;
                peerName = name;
                peerVersion = version;
                // the paired peer of a p2p transfer: its address and server port (from its QR code)
                if (remote && "p2p".equals(type) && name != null && name.length() > 0) {
                    openClient(name, version);
                }
            }

            @Override
            public void setSessionKey(String key) {
                encryptionKey = key;
                applyEncryption();
            }

            @Override
            public void retrievePeerMedia(int timeoutMs, String filter, int maxItems, boolean thumbnails) {
                Client peer = client;
                if (peer == null) {
                    Mct mct = Mct.getInstance();
                    mediaRetrieved = mct.getItemMap() != null;
                    return;
                }
                // the peer's inventory becomes the pending rows of the target database
                final ItemCollection[] received = new ItemCollection[1];
                peer.getItems(timeoutMs, filter, maxItems, thumbnails, new IItemCollectionCallback() {
                    public void onItemResult(int status, String message) {
                    }

                    public void onProgress(int total, Progress progress) {
                    }

                    public void onCollection(ItemCollection itemCollection) {
                        received[0] = itemCollection;
                    }

                    public void onError(P2PException e) {
                        android.util.Log.d("TransferService", "getItems", e);
                    }

                    public void onComplete() {
                    }
                });
                if (received[0] != null) {
                    DB db = new DB_TARGET_SIDE(ServiceWrapper.this.service);
                    db.populate(received[0]);
                    db.close();
                    mediaRetrieved = true;
                }
            }

            @Override
            public boolean isMediaRetrieved() {
                return mediaRetrieved;
            }

            @Override
            public void reset() {
                TransferHandler.reset();
                if (server != null) {
                    server.stop();
                }
                client = null;
                authenticated = false;
                serverRunning = false;
                mediaRetrieved = false;
                inventoryRetrieved = false;
                inventoryCount = 0;
                sessionId = null;
                sourceInfo = null;
            }

            @Override
            public boolean startServer(int requestedPort, boolean secure) {
                try {
                    if (server == null) {
                        server = new Server(configuration(secure), P2P_LOG);
                    }
                    applyEncryption();
                    server.start(requestedPort, serverCallback);
                    port = server.getPort();
                    serverRunning = true;
                } catch (P2PException e) {
                    android.util.Log.e("TransferService", "startServer()", e);
                    serverRunning = false;
                }
                return serverRunning;
            }

            @Override
            public int getCount() {
                return inventoryRetrieved ? inventoryCount : port;
            }

            @Override
            public String fetchSourceInfo(int timeoutMs) {
                Client peer = client;
                if (peer != null) {
                    final SourceInfo[] info = new SourceInfo[1];
                    new GetSourceInfo(P2P_LOG, configuration(false), peer.getPeer(), null, null, timeoutMs, new IGetSourceInfoCallback() {
                        public void onSourceInfo(SourceInfo received) {
                            info[0] = received;
                        }

                        // this phone's own info and version go to the peer with the request
                        public SourceInfo getSourceInfo() {
                            return serverCallback.getSourceInfo(null);
                        }

                        public String getSourceId() {
                            return LOCAL_VERSION;
                        }

                        public void onError(P2PException e) {
                            android.util.Log.d("TransferService", "getSourceInfo", e);
                        }

                        public void onComplete() {
                        }
                    }).start(null);
                    if (info[0] != null) {
                        try {
                            sourceInfo = info[0].asJson().toString();
                        } catch (JSONException e) {
                            sourceInfo = null;
                        }
                    }
                }
                return sourceInfo;
            }

            @Override
            public String getPeerDeviceDetails(int timeoutMs) {
                return deviceDetails == null ? "{}" : deviceDetails;
            }

            @Override
            public void fetchProbeFile(long size, String path) throws RemoteException {
                probeSize = size;
                probePath = path;
                // the probe: the peer's server streams size bytes into the file (BandWidthCalculator times it)
                final P2PException[] failed = new P2PException[1];
                Client peer = client;
                if (peer != null) {
                    peer.ping((int) (connectionTimeoutMs > 0 ? connectionTimeoutMs : 40000), (int) size, path, new IRequestCallback() {
                        public void onError(P2PException e) {
                            failed[0] = e;
                        }

                        public void onComplete() {
                        }
                    });
                }
                if (failed[0] != null) {
                    throw new RemoteException(failed[0].toString());
                }
            }

            @Override
            public boolean isActive() {
                return serverRunning || TransferHandler.isTransferRunning;
            }

            @Override
            public void getItemsFromUserInventory(String categories, int timeoutMs, String storagePath, int maxItems, boolean thumbnails) {
                Mct mct = Mct.getInstance();
                inventoryCount = mct.getItemsToTryCount();
                inventoryRetrieved = true;
            }

            @Override
            public boolean isInventoryRetrieved() {
                return inventoryRetrieved;
            }

            @Override
            public void beginTransfer(String storagePath, String progressAction, String cancelAction, int bufferSize,
                                      boolean targetMode, boolean resume) {
                TransferHandler.cancelRequested = false;
                TransferHandler.stopRequested = false;
                TransferHandler.stopReason = 0;
                TransferHandler.isTransferRunning = true;
                TransferHandler.restoreInProgress = targetMode;
                if ("cloud".equals(peerType) && !targetMode) {
                    send(progressAction);
                } else if ("cloud".equals(peerType) || (targetMode && (client != null || Mct.getInstance().isOtgDevicePresent()))) {
                    // a target restores from its p2p client or, with a phone on the USB cable (OTG),
                    // what OTGManager read of it
                    receive("cloud".equals(peerType) ? null : client, storagePath, progressAction, bufferSize);
                }
            }

            @Override
            public void stop() {
                TransferHandler.requestStop(1);
                TransferHandler.isTransferRunning = false;
            }

            @Override
            public void stopTransfer() {
                TransferHandler.requestCancel();
                TransferHandler.isTransferRunning = false;
            }

            @Override
            public void finish() {
                TransferHandler.isTransferRunning = false;
                TransferHandler.restoreInProgress = false;
            }

            @Override
            public void resumeRestore() {
                TransferHandler.cancelRequested = false;
                TransferHandler.restoreInProgress = true;
            }

            @Override
            public void stopServer() throws RemoteException {
                if (server != null) {
                    server.stop();
                }
                serverRunning = false;
                stop();
            }

            @Override
            public void startTransfer(String storagePath, String progressAction, String cancelAction, int bufferSize, boolean notifyProgress,
                          boolean retry) {
                beginTransfer(storagePath, progressAction, cancelAction, bufferSize, notifyProgress, retry);
            }

            @Override
            public void cancelMessageRestore(int reason) {
                TransferHandler.requestCancel();
                TransferHandler.requestStop(reason);
            }

            @Override
            public void connect(String transferType, String host, int port, boolean option) {
                peerType = transferType;
                openClient(host, port);
                // a scanned code pairs by itself: the peer's server lets this phone in without a PIN
                authenticated = authenticate(client, 10000, "");
            }

            @Override
            public void connectWithPin(int timeoutMs, String pin) {
                pairingPin = pin;
                Client peer = client;
                if (peer == null) {
                    return;
                }
                // the peer's server takes the PIN it shows (generatePin), then checks ours (auth)
                new GeneratePin(P2P_LOG, configuration(false), peer.getPeer(), null, timeoutMs, pin, new PinCallback() {
                    public void onAuthenticated() {
                    }
                }).start(null);
                authenticated = authenticate(peer, timeoutMs, pin);
            }

            @Override
            public boolean isConnected() {
                return authenticated;
            }

            @Override
            public void storeDataCollection(String dataCollectionJson) {
                dataCollection = dataCollectionJson;
            }

            @Override
            public void setDataCollection(String dataCollectionJson) {
                dataCollection = dataCollectionJson;
                serverCallback.setDataCollection(dataCollectionJson);
            }

            @Override
            public String getDeviceInfo() {
                try {
                    return new JSONObject().put("os", "android").put("os_version", Build.VERSION.RELEASE)
                            .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("version", LOCAL_VERSION).toString();
                } catch (JSONException e) {
                    return "{}";
                }
            }

            @Override
            public String getLocalVersion() {
                return LOCAL_VERSION;
            }

            @Override
            public void setRemoteVersion(String version) {
                clientVersion = version;
            }

            @Override
            public void getMedia(int timeoutMs, String filter, int maxItems, boolean thumbnails) {
                retrievePeerMedia(timeoutMs, filter, maxItems, thumbnails);
            }

            @Override
            public int getMediaProgressPercentage() {
                return Mct.getInstance().getInventoryProgress();
            }

            @Override
            public boolean isContentRetrieved() {
                return mediaRetrieved;
            }

            @Override
            public int getServerPort() {
                return port;
            }

            @Override
            public void prepareTransfer(String transferType, String host, int port, boolean option) {
                // a typed address: the PIN that follows lets this phone in (connectWithPin)
                peerType = transferType;
                openClient(host, port);
            }

            @Override
            public void startPairing(int digits, String text, final String intentAction) {
                final Client peer = client;
                if (peer != null) {
                    // the receiving phone asks the peer's server to show its PIN; "result" tells the screen
                    new Thread(new Runnable() {
                        public void run() {
                            final boolean[] shown = new boolean[1];
                            new GeneratePin(P2P_LOG, configuration(false), peer.getPeer(), null, 10000, "", new PinCallback() {
                                public void onPinGenerated() {
                                    shown[0] = true;
                                }

                                public void onAuthenticated() {
                                }
                            }).start(null);
                            MCTBroadcastManager.getInstance(ServiceWrapper.this.service);
                            MCTBroadcastManager.sendBroadcast(new Intent(intentAction).putExtra("result", shown[0]));
                        }
                    }).start();
                    return;
                }
                StringBuilder pin = new StringBuilder();
                java.security.SecureRandom random = new java.security.SecureRandom();
                for (int i = 0; i < digits; i++) {
                    pin.append(random.nextInt(10));
                }
                announcedPin = pin.toString();
                serverCallback.setPin(announcedPin);
                MCTBroadcastManager.getInstance(ServiceWrapper.this.service);
                MCTBroadcastManager.sendBroadcast(new Intent(intentAction).putExtra("PIN", announcedPin));
            }

            @Override
            public void putPair(String key, String value) {
                pairs.put(key, value);
            }

            @Override
            public void setConnectionTimeout(long timeoutMs) {
                connectionTimeoutMs = timeoutMs;
            }

            @Override
            public void setEncryptionKey(String key) {
                encryptionKey = key;
                applyEncryption();
            }

            @Override
            public void setExtra(String extra) {
                qrExtra = extra;
            }

            @Override
            public void setP2pId(String p2pId) {
                ServiceWrapper.this.p2pId = p2pId;
            }

            @Override
            public void setRetryCount(int count) {
                retryCount = count;
            }

            @Override
            public void setRetryWaitSeconds(int seconds) {
                retryWaitSeconds = seconds;
            }

            @Override
            public void setSessionId(String id) {
                sessionId = id;
            }

            @Override
            public void userFinished() {
                finish();
            }
        };
    }

    static final ILogging P2P_LOG = new ILogging() {
        public void logException(Exception e) {
            android.util.Log.d("TransferService", "p2p", e);
        }

        public void logMessage(String message) {
            android.util.Log.d("TransferService", message);
        }

        public void logMessageWithException(String message, Exception e) {
            android.util.Log.d("TransferService", message, e);
        }

        public void logDebug(String message) {
            android.util.Log.v("TransferService", message);
        }

        public void logWarning(String message) {
            android.util.Log.w("TransferService", message);
        }
    };

    /** The local file name under which each standard category is requested from the peer. */
    private static final Map<String, String> CATEGORY_FILES = new HashMap<String, String>();

    /** The restore's categories of the settings (TransferManager.restore), which settings.sync brings. */
    private static final String[] SETTINGS_CATEGORIES = {"wallpapers", "wifi", "bookmarks", "userdictionary", "ringtones"};

    static {
        CATEGORY_FILES.put("contacts.sync", RemoteStorageManager.contactsFileName);
        CATEGORY_FILES.put("calllogs.sync", RemoteStorageManager.callLogsFileName);
        CATEGORY_FILES.put("sms.sync", RemoteStorageManager.smsFileName);
        CATEGORY_FILES.put("mms.sync", RemoteStorageManager.mmsFileName);
        CATEGORY_FILES.put("mms.sync.attachments", RemoteStorageManager.mmsAttachmentsFileName);
        CATEGORY_FILES.put("settings.sync", RemoteStorageManager.settingsFileName);
        CATEGORY_FILES.put("application_shortcuts.sync", RemoteStorageManager.shortcutsFileName);
    }

    IConfiguration configuration(final boolean secure) {
        final IInstanceIdentity identity = new IInstanceIdentity() {
            public Os getOs() {
                return Os.android;
            }

            public String getInstanceId() {
                return p2pId != null ? p2pId : Build.MODEL;
            }

            public String getInstanceToken() {
                return encryptionKey;
            }

            public String getClientIdentifier() {
                return Build.MODEL;
            }

            public String getUserAgent() {
                return "MCT/" + LOCAL_VERSION;
            }
        };
        return new IConfiguration() {
            public boolean isSecureConnection() {
                return secure;
            }

            public IInstanceIdentity getInstanceIdentity() {
                return identity;
            }

            public String getApiVersion() {
                return LOCAL_VERSION;
            }

            public boolean isDebugMode() {
                return false;
            }
        };
    }

    void openClient(final String host, final int port) {
        peerHost = host;
        peerPort = port;
        authenticated = false;
        client = new Client(configuration(false), P2P_LOG, new IPeer() {
            public String getAddress() {
                return host;
            }

            public int getPort() {
                return port;
            }
        });
        applyEncryption();
    }

    /** The session cipher of both phones' engines, from the key they share (QR extra or PIN). */
    void applyEncryption() {
        Encryption encryption = null;
        if (encryptionKey != null && encryptionKey.length() > 0) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes("UTF-8"));
                encryption = new Encryption(Arrays.copyOf(digest, 16), Arrays.copyOfRange(digest, 16, 32));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (server != null) {
            server.setEncryption(encryption);
        }
        if (client != null) {
            client.setEncryption(encryption);
        }
    }

    /**
     * Uploads the pending categories and items of the target database (the scan of a cloud upload)
     * to the cloud storage, then the inventory that the restoring phone reads; reports on
     * progressAction as receive does.
     */
    void send(final String progressAction) {
        new Thread(new Runnable() {
            public void run() {
                Context context = ServiceWrapper.this.service;
                RemoteStorageManager cloud = Mct.getInstance().getRemoteStorageManagers().get("cloud");
                DB db = new DB_TARGET_SIDE(context);
                try {
                    for (Map.Entry<String, Item> entry : db.getStandardItems("pending").entrySet()) {
                        String fileName = CATEGORY_FILES.get(entry.getKey());
                        if (fileName != null && !TransferHandler.cancelRequested) {
                            uploading(context, progressAction, db, entry.getKey());
                            mark(db, entry.getKey(), entry.getValue(), transfer(cloud, new com.minonia.mct.sdk.transfer.File(
                                    new java.io.File(context.getCacheDir(), fileName).getPath()), true, db));
                        }
                    }
                    ItemInfo next;
                    while (!TransferHandler.cancelRequested && (next = db.getNextPendingItem()) != null) {
                        uploading(context, progressAction, db, next.getType());
                        mark(db, next.getType(), next.getItem(), transfer(cloud, new com.minonia.mct.sdk.transfer.File(next.getItem().getPath()), true, db));
                    }
                    if (TransferHandler.cancelRequested) {
                        return;
                    }
                    java.io.File inventory = new java.io.File(context.getCacheDir(), RemoteStorageManager.inventoryFileName);
                    java.io.FileOutputStream out = new java.io.FileOutputStream(inventory);
                    out.write(new com.minonia.p2p.helpers.JSONHelper().collectionToJson(Mct.getInstance().getExtractionItems()).toString().getBytes("UTF-8"));
                    out.close();
                    transfer(cloud, new com.minonia.mct.sdk.transfer.File(inventory.getPath()), true, db);
                } catch (Exception e) {
                    android.util.Log.d("TransferService", "send", e);
                } finally {
                    db.close();
                    finished(context, progressAction);
                }
            }
        }).start();
    }

    /** The category that goes up next and the tallies so far on progressAction, where the screens read them (bytes, ETA). */
    private static void uploading(Context context, String progressAction, DB db, String category) {
        Bundle progress = new Bundle();
        progress.putSerializable("tallies", db.getTallyAllCategories());
        progress.putString("item_category_name", category);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.sendBroadcast(new Intent(progressAction).putExtra("progress", progress));
    }

    private static void mark(DB db, String category, Item item, com.minonia.mct.sdk.transfer.File done) {
        if (done != null) {
            db.setItemTransferred(category, item);
        } else {
            db.setItemFailed(category, item, false);
        }
    }

    /**
     * The end of a transfer on progressAction: PROGRESS_ID, FINISHED_ID, CANCELLED_ID, and the
     * tallies of the target database in the "progress" bundle that the transfer screens read.
     */
    static void finished(Context context, String progressAction) {
        TransferHandler.isTransferRunning = false;
        DB db = new DB_TARGET_SIDE(context);
        com.minonia.p2p.containers.AllTransferableCategories tallies = db.getTallyAllCategories();
        db.close();
        android.os.Bundle progress = new android.os.Bundle();
        progress.putSerializable("tallies", tallies);
        progress.putString("item_category_name", tallies.size() > 0 ? tallies.get(0).getName() : null);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.sendBroadcast(new Intent(progressAction).putExtra("PROGRESS_ID", 100).putExtra("progress", progress)
                .putExtra("FINISHED_ID", true).putExtra("CANCELLED_ID", TransferHandler.cancelRequested));
    }

    /** The cloud's copy of a file: a category file by its name in the vault's root, an item by its path. */
    private static com.minonia.mct.sdk.transfer.File cloudFile(RemoteStorageManager cloud, String path) {
        try {
            return com.minonia.mct.sdk.transfer.cache.TransferCache.getInstance().getFile(cloud,
                    path.startsWith("/") ? path : "/" + path.replace("9c892fbd-8cac-4476-adfa-11799eac6ba9", ""));
        } catch (Exception e) {
            android.util.Log.d("TransferService", "cloud " + path, e);
            return null;
        }
    }

    /**
     * Downloads the pending categories and items of the target database from the peer (or, with no
     * peer, from the cloud storage, or from the phone on the USB cable that OTGManager read, whose
     * files the p2p storage fetches over MTP or from the iPhone's backup) into the storage folder,
     * then restores them; reports on progressAction (PROGRESS_ID, FINISHED_ID).
     */
    void receive(final Client peer, final String storagePath, final String progressAction, final int bufferSize) {
        new Thread(new Runnable() {
            public void run() {
                final Context context = ServiceWrapper.this.service;
                Mct mct = Mct.getInstance();
                final boolean cloud = peer == null && "cloud".equals(peerType);
                RemoteStorageManager storage = mct.getRemoteStorageManagers().get(cloud ? "cloud" : "p2p");
                if (!cloud) {
                    ((PeerToPeerRemoteStorageManager) storage).configure(peer, new LocalStorage(storagePath),
                            (int) (connectionTimeoutMs > 0 ? connectionTimeoutMs : 40000), new byte[bufferSize]);
                }
                RestoreManager restore = new RestoreManager(context, mct.getLog(), mct.getMessagesUtil(), sessionId,
                        new MctMessagesUtil.CancelHandler() {
                            public boolean isCancelled() {
                                return TransferHandler.cancelRequested;
                            }
                        });
                // an iPhone's backup gives its contacts as plain vCards (OTGiosDB), not as the app's item list
                restore.setStandardContacts(!cloud && peer == null && mct.isOtgDeviceReady());
                DB db = new DB_TARGET_SIDE(context);
                reportStatus(peer, Status.STARTED);
                // the screens and the launcher read the tallies from the "progress" bundle
                final Bundle progress = new Bundle();
                try {
                    for (Map.Entry<String, Item> entry : db.getStandardItems("pending").entrySet()) {
                        String fileName = CATEGORY_FILES.get(entry.getKey());
                        if (fileName == null || TransferHandler.cancelRequested) {
                            continue;
                        }
                        Item item = entry.getValue();
                        com.minonia.mct.sdk.transfer.File received = transfer(storage, cloud ? cloudFile(storage, fileName)
                                : peer == null ? new PeerToPeerFile(item, fileName) : new com.minonia.mct.sdk.transfer.File(fileName), false, db);
                        if (received != null) {
                            db.setItemTransferred(entry.getKey(), item);
                            // the settings are restored as the categories of their parts
                            for (String category : "settings.sync".equals(entry.getKey()) ? SETTINGS_CATEGORIES : new String[] {entry.getKey()}) {
                                restore.addCategory(new RestoreCategoryInfo(category, item.getCount(), received.getObjId(), storagePath));
                            }
                        } else {
                            db.setItemFailed(entry.getKey(), item, false);
                        }
                    }
                    ItemInfo next;
                    while (!TransferHandler.cancelRequested && (next = db.getNextPendingItemWithLocalPath()) != null) {
                        Item item = next.getItem();
                        mark(db, next.getType(), item, transfer(storage, cloud ? cloudFile(storage, item.getPath())
                                : new PeerToPeerFile(item, item.getPath()), false, db));
                    }
                    progress.putSerializable("tallies", db.getTallyAllCategories());
                } finally {
                    db.close();
                }
                restore.restoreAll(new TransferProgress() {
                    public void onStart() {
                    }

                    public void onError(Exception ex) {
                        android.util.Log.d("TransferService", "restore", ex);
                    }

                    public void onMessage(String message) {
                    }

                    public void onItemProgress(String type, ProgressInfo progressInfo) {
                    }

                    public void onItemError(String type, Exception ex) {
                        android.util.Log.d("TransferService", "restore " + type, ex);
                    }

                    public void onComplete() {
                    }

                    public void onItemComplete(String type) {
                        // the category's name in its own copy of the bundle, where the launcher and the screens read it
                        Bundle done = new Bundle(progress);
                        done.putString("item_category_name", type);
                        MCTBroadcastManager.getInstance(context);
                        MCTBroadcastManager.sendBroadcast(new Intent(progressAction).putExtra("progress", done));
                    }
                });
                reportStatus(peer, TransferHandler.cancelRequested ? Status.CANCELLED : Status.COMPLETE);
                finished(context, progressAction);
            }
        }).start();
    }

    /** Tells the sending phone's server where this phone's transfer is (its screens follow it). */
    void reportStatus(Client peer, String status) {
        if (peer == null) {
            return; // a cloud transfer: no sending phone
        }
        try {
            new SetGlobalStatus(P2P_LOG, configuration(false), peer.getPeer(), null, null,
                    (int) (connectionTimeoutMs > 0 ? connectionTimeoutMs : 40000), new Status(status, null, "", 0), new IMessageCallback() {
                public void onSuccess() {
                }

                public void onError(P2PException e) {
                    android.util.Log.d("TransferService", "setGlobalStatus", e);
                }

                public void onComplete() {
                }
            }).start(null);
        } catch (P2PException e) {
            android.util.Log.d("TransferService", "status " + status, e);
        }
    }

    /**
     * A download or, with up, an upload; null when it failed.
     * The peer's settings that a download brings go to db, where the restore reads them.
     */
    private static com.minonia.mct.sdk.transfer.File transfer(RemoteStorageManager storage, com.minonia.mct.sdk.transfer.File file, boolean up,
            final DB db) {
        final boolean[] failed = new boolean[1];
        if (file == null) {
            return null;
        }
        try {
            RemoteStorageManager.TransferCallback callback = new RemoteStorageManager.TransferCallback() {
                public void onStart() {
                }

                public void onProgress(ProgressInfo progressInfo) {
                }

                public void onError(Exception e) {
                    failed[0] = true;
                }

                public void onSettings(Settings settings) {
                    db.saveSettings(settings);
                }

                public boolean isCancelled() {
                    return TransferHandler.cancelRequested;
                }

                public boolean isPaused() {
                    return false;
                }
            };
            com.minonia.mct.sdk.transfer.File received = up ? storage.uploadFile(file, callback) : storage.downloadFile(file, callback);
            return failed[0] ? null : received;
        } catch (Exception e) {
            android.util.Log.d("TransferService", "transfer " + file.getObjId(), e);
            return null;
        }
    }

    /** True when the peer's server accepts the PIN (or needs none). */
    boolean authenticate(Client peer, int timeoutMs, String pin) {
        final boolean[] accepted = new boolean[1];
        new Authenticate(P2P_LOG, configuration(false), peer.getPeer(), null, timeoutMs, pin, new PinCallback() {
            public void onAuthenticated() {
                accepted[0] = true;
            }
        }).start(null);
        return accepted[0];
    }

    /** Answers of the PIN exchange: only acceptance counts, a refused PIN's onError is ignored. */
    abstract static class PinCallback implements IGeneratePinCallback, IAuthCallback {
        public void onPinGenerated() {
        }

        public void onError(P2PException e) {
        }

        public void onComplete() {
        }
    }
}
