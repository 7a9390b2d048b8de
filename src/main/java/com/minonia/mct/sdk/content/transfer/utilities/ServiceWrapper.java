package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;

import com.minonia.mct.sdk.MCTBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.minonia.mct.sdk.Mct;

/**
 * The binder that TransferService hands to its clients: keeps the session's settings and drives
 * the shared transfer state (TransferHandler) and the Mct session.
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

    static final String LOCAL_VERSION = "19.1.0.9";

    public ServiceWrapper(TransferService service) {
        this.service = service;
        this.binder = new TransferServiceRemoteInterface.Stub() {
            @Override
            public void setUrl(String version) {
                clientVersion = version;
            }

            @Override
            public String getLocale() {
                return sourceInfo;
            }

            @Override
            public void setLocale(String id) {
                sessionId = id;
            }

            @Override
            public long getTimestamp() {
                return bytesPerSecond;
            }

            @Override
            public void setTimeout(long speed) {
                bytesPerSecond = speed;
            }

            @Override
            public void setUserId(String value) {
                transport = value;
            }

            @Override
            public String getUserId() {
                return LOCAL_VERSION;
            }

            @Override
            public void addRecord(String type, String name, int version, boolean remote) {
                peerType = type;
                peerName = name;
                peerVersion = version;
            }

            @Override
            public void setAccount(String key) {
                encryptionKey = key;
            }

            @Override
            public void setOption(int timeoutMs, String filter, int maxItems, boolean thumbnails) {
                Mct mct = Mct.getInstance();
                mediaRetrieved = mct.getItemMap() != null;
            }

            @Override
            public boolean isRunning() {
                return mediaRetrieved;
            }

            @Override
            public void reset() {
                TransferHandler.reset();
                serverRunning = false;
                mediaRetrieved = false;
                inventoryRetrieved = false;
                inventoryCount = 0;
                sessionId = null;
                sourceInfo = null;
            }

            @Override
            public boolean checkFlag(int requestedPort, boolean secure) {
                port = requestedPort;
                serverRunning = true;
                return true;
            }

            @Override
            public int getCount() {
                return inventoryRetrieved ? inventoryCount : port;
            }

            @Override
            public String getItemName(int timeoutMs) {
                return sourceInfo;
            }

            @Override
            public String getPath(int timeoutMs) {
                return deviceDetails == null ? "{}" : deviceDetails;
            }

            @Override
            public void setTag(long size, String path) {
                probeSize = size;
                probePath = path;
            }

            @Override
            public boolean isActive() {
                return serverRunning || TransferHandler.isTransferRunning;
            }

            @Override
            public void getItemsFromUserInventory(String categories, int timeoutMs, String storagePath, int maxItems, boolean thumbnails) {
                Mct mct = Mct.getInstance();
                inventoryCount = mct.getProgressCount();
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
                TransferHandler.isTransferRunning = true;
            }

            @Override
            public void stopServer() throws RemoteException {
                serverRunning = false;
                stop();
            }

            @Override
            public void a(String storagePath, String progressAction, String cancelAction, int bufferSize, boolean notifyProgress,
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
                peerHost = host;
                peerPort = port;
            }

            @Override
            public void connectWithPin(int timeoutMs, String pin) {
                pairingPin = pin;
            }

            @Override
            public boolean isConnected() {
                return pairingPin != null && pairingPin.equals(announcedPin) || peerHost != null;
            }

            @Override
            public void deletePath(String dataCollectionJson) {
                dataCollection = dataCollectionJson;
            }

            @Override
            public void setDataCollection(String dataCollectionJson) {
                dataCollection = dataCollectionJson;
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
                setOption(timeoutMs, filter, maxItems, thumbnails);
            }

            @Override
            public int getMediaProgressPercentage() {
                return Mct.getInstance().getState();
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
                connect(transferType, host, port, option);
            }

            @Override
            public void startPairing(int digits, String text, String intentAction) {
                StringBuilder pin = new StringBuilder();
                java.security.SecureRandom random = new java.security.SecureRandom();
                for (int i = 0; i < digits; i++) {
                    pin.append(random.nextInt(10));
                }
                announcedPin = pin.toString();
                MCTBroadcastManager.getInstance(ServiceWrapper.this.service);
                MCTBroadcastManager.sendBroadcast2(new Intent(intentAction).putExtra("PIN", announcedPin));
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
}
