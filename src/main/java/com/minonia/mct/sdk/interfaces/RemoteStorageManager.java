/*
 * Defines a remote storage back end: fixed names for synced files, JSON parsing of storage
 * objects, version and URL queries, file upload and download through a TransferCallback, folder
 * listing, usage and repository creation, plus a default hand-off to the transfer service. Storage
 * failures surface as the nested checked RemoteStorageManagerException.
 */
package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.Repository;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.utilities.Version;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for remote storage: connect, upload, download, list folders, query usage, create the
 * repository, then close.
 */
public interface RemoteStorageManager {
    /**
     * Each name joins the same fixed prefix to a suffix through %s. Interface fields are
     * implicitly public static final, so all ten are built once when the interface initializes and
     * are shared by every implementation.
     */
    String inventoryFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "inventory.txt");
    String contactsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "contacts.sync.vcf");
    String smsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "sms.sync.json");
    String mmsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "mms.sync.json");
    String mmsAttachmentsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "mms.sync.attachments.zip");
    String callLogsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "calllogs.sync.json");
    String dcFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "dc.txt");
    String messagesFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "messages.sync");
    String settingsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "settings.sync.json");
    String shortcutsFileName = String.format("9c892fbd-8cac-4476-adfa-11799eac6ba9%s", "application_shortcuts.sync.json");

    /**
     * Turns one JSON object into a StorageObject; malformed JSON surfaces as JSONException rather
     * than RemoteStorageManagerException.
     */
    StorageObject parseStorageObject(JSONObject jsonObject) throws JSONException;

    String getBaseUrl();

    Version getClientVersion();

    Version getServerVersion();

    /**
     * Both transfers report through the callback and return a File.
     */
    File uploadFile(File fileId, TransferCallback callback) throws RemoteStorageManagerException;
    File downloadFile(File file, TransferCallback callback) throws RemoteStorageManagerException;

    Folder getFolder(Folder folder) throws RemoteStorageManagerException;

    UsageInfo getUsageInfo() throws RemoteStorageManagerException;

    Repository createRepository() throws RemoteStorageManagerException;

    void close();

    void connect() throws RemoteStorageManagerException;

    /**
     * Hands the transfer over to the bound transfer service: it starts receiving from this storage
     * into the phone's storage folder (as the transfer screens do) and reports on the launcher's
     * progress broadcast.
     */
    default void beginTransfer(com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface service, int startId) {
        try {
            // Passes the external storage directory as the destination path, together with fixed
            // action names, a size and two flags; a RemoteException is swallowed, so callers get
            // no sign of failure.
            service.beginTransfer(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE", 5120, true, false);
        } catch (android.os.RemoteException e) {
            // the service is gone; nothing to transfer
        }
    }

    /**
     * A checked exception with constructors for a message, a message with a cause, or a cause
     * alone.
     */
    public static class RemoteStorageManagerException extends Exception {
        public RemoteStorageManagerException(String detailMessage) {
            super(detailMessage);
        }

        public RemoteStorageManagerException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public RemoteStorageManagerException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Combines two state queries with four event hooks: start, progress, settings received and
     * error.
     */
    public interface TransferCallback {
        boolean isPaused();
        boolean isCancelled();

        void onStart();
        void onProgress(ProgressInfo progressInfo);
        void onSettings(Settings settings);
        void onError(Exception e);
    }
}
