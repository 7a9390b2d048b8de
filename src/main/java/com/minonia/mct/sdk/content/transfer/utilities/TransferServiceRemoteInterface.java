package com.minonia.mct.sdk.content.transfer.utilities;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the bound TransferService (the shape of an AIDL interface; the service
 * and its clients run in one process, so asInterface hands back the local object).
 */
public interface TransferServiceRemoteInterface extends IInterface {

    /** Sets the client version string sent to the peer. */
    void setClientVersion(String clientVersion) throws RemoteException;

    /** Source information of the peer (JSON text), or null before pairing. */
    String getSourceInfo() throws RemoteException;

    /** Session id of the pairing. */
    void setPairingSessionId(String sessionId) throws RemoteException;

    /** Measured transfer speed in bytes per second. */
    long getBytesPerSecond() throws RemoteException;

    void setBytesPerSecond(long bytesPerSecond) throws RemoteException;

    /** Transport to use ("wifi", "p2p", "otg" ...). */
    void setTransport(String transport) throws RemoteException;

    /** Local SDK version. */
    String getSdkVersion() throws RemoteException;

    /**
     * Registers the peer: type, name, version; remote true when it is the other phone (for a
     * "p2p" peer, name and version are its host and server port, as its QR code carries them).
     */
    void registerPeer(String type, String name, int version, boolean remote) throws RemoteException;

    /** Encryption key of the session. */
    void setSessionKey(String key) throws RemoteException;

    /** Starts retrieving the peer's media list. */
    void retrievePeerMedia(int timeoutMs, String filter, int maxItems, boolean thumbnails) throws RemoteException;

    /** True once the peer's media list has been retrieved. */
    boolean isMediaRetrieved() throws RemoteException;

    void reset() throws RemoteException;

    /** Starts the local server on the given port (0: any); true when it runs. */
    boolean startServer(int port, boolean secure) throws RemoteException;

    /** Port of the local server, or the item count after an inventory request. */
    int getCount() throws RemoteException;

    /** Source information of the peer, waiting up to timeoutMs. */
    String fetchSourceInfo(int timeoutMs) throws RemoteException;

    /** Device details of the peer (JSON text). */
    String getPeerDeviceDetails(int timeoutMs) throws RemoteException;

    /** Dummy file used to measure the bandwidth. */
    void fetchProbeFile(long size, String path) throws RemoteException;

    /** True while a session is active. */
    boolean isActive() throws RemoteException;

    void getItemsFromUserInventory(String categories, int timeoutMs, String storagePath, int maxItems, boolean thumbnails) throws RemoteException;

    boolean isInventoryRetrieved() throws RemoteException;

    void beginTransfer(String storagePath, String progressAction, String cancelAction, int bufferSize, boolean targetMode,
                       boolean resume) throws RemoteException;

    void stop() throws RemoteException;

    void stopTransfer() throws RemoteException;

    void finish() throws RemoteException;

    void resumeRestore() throws RemoteException;

    void stopServer() throws RemoteException;

    // The same service as the transfer screens call it.

    /** beginTransfer under the name the transfer screens call. */
    void startTransfer(String storagePath, String progressAction, String cancelAction, int bufferSize, boolean notifyProgress,
           boolean retry) throws RemoteException;

    void cancelMessageRestore(int reason) throws RemoteException;

    /** Connects to the peer's server at host:port. */
    void connect(String transferType, String host, int port, boolean option) throws RemoteException;

    /** Pairs with the peer's server by the PIN it shows. */
    void connectWithPin(int timeoutMs, String pin) throws RemoteException;

    /** True once the peer's server accepted the PIN. */
    boolean isConnected() throws RemoteException;

    /** Data collection of this side (JSON), sent along to the peer; also setDataCollection. */
    void storeDataCollection(String dataCollectionJson) throws RemoteException;

    void setDataCollection(String dataCollectionJson) throws RemoteException;

    /** This device's details (JSON). */
    String getDeviceInfo() throws RemoteException;

    String getLocalVersion() throws RemoteException;

    void setRemoteVersion(String version) throws RemoteException;

    /** Starts retrieving the peer's media list (as retrievePeerMedia). */
    void getMedia(int timeoutMs, String filter, int maxItems, boolean thumbnails) throws RemoteException;

    int getMediaProgressPercentage() throws RemoteException;

    boolean isContentRetrieved() throws RemoteException;

    int getServerPort() throws RemoteException;

    void prepareTransfer(String transferType, String host, int port, boolean option) throws RemoteException;

    /** Starts PIN pairing: a PIN of the given number of digits is announced on the intent action. */
    void startPairing(int digits, String text, String intentAction) throws RemoteException;

    void putPair(String key, String value) throws RemoteException;

    void setConnectionTimeout(long timeoutMs) throws RemoteException;

    void setEncryptionKey(String key) throws RemoteException;

    void setExtra(String extra) throws RemoteException;

    void setP2pId(String p2pId) throws RemoteException;

    void setRetryCount(int count) throws RemoteException;

    void setRetryWaitSeconds(int seconds) throws RemoteException;

    void setSessionId(String sessionId) throws RemoteException;

    void userFinished() throws RemoteException;

    abstract class Stub extends Binder implements TransferServiceRemoteInterface {

        private static final String DESCRIPTOR = "com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TransferServiceRemoteInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof TransferServiceRemoteInterface) {
                return (TransferServiceRemoteInterface) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
