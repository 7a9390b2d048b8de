/*
 * Adapts a peer-to-peer client to the generic remote-storage interface, so that folder listings
 * and file downloads go through a shared Client and local storage. configure must run first,
 * because every client-backed method reads the PeerToPeer holder and the shared transfer buffer
 * that it sets. downloadFile picks one of three sources: an OTG device ready for file moves, an
 * OTG device reached over MTP, or the network client. On the network path, DownloadedItemWriter
 * receives the stream, transferFile writes it to disk, and transferChunked copies it through the
 * buffer while reporting progress and honouring pause and cancel. Items from listings become
 * PeerToPeerFile objects that later downloads consume.
 */
package com.minonia.mct.sdk.transfer;

import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;

import com.minonia.mct.sdk.content.transfer.iosotg.OTGiosUtil;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.io.ILocalStorage;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Additional;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;
import com.minonia.p2p.utilities.Version;
import com.minonia.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerToPeerRemoteStorageManager implements RemoteStorageManager {
    protected final Log log;
    /**
     * Stays null until configure runs; the client-backed methods dereference it with no check.
     */
    protected PeerToPeer peerToPeer = null;
    /**
     * One buffer that every transfer through this manager reads into; its length also sets the
     * output stream's buffer size and the progress reporting interval.
     */
    protected byte[] transferBuffer;

    public PeerToPeerRemoteStorageManager(Log logger) {
        log = logger;
    }

    /**
     * Replaces any earlier client, storage and timeout. tranBuf must not be null, because its
     * length is logged straight away.
     */
    public final void configure(Client client, ILocalStorage storage, int timeout, byte[] tranBuf) {
        peerToPeer = new PeerToPeer(client, storage, timeout);
        transferBuffer = tranBuf;
        log.debug("PeerToPeerRemoteStorageManager", "configure peer, trans buffer=%d", tranBuf.length);
    }

    @Override
    public final String getBaseUrl() {
        return "p2p";
    }

    @Override
    public final void close() {
    }

    @Override
    public final void connect() throws RemoteStorageManager.RemoteStorageManagerException {
    }

    @Override
    public final Repository createRepository() throws RemoteStorageManager.RemoteStorageManagerException {
        // No repository is created on this path; callers receive null.
        return null;
    }

    @Override
    public final StorageObject parseStorageObject(JSONObject jsonObject) throws JSONException {
        // Only JSON whose jsonType is "P2PFILE" becomes a PeerToPeerFile; any other type yields
        // null, and a missing jsonType key throws JSONException.
        return "P2PFILE".equals(jsonObject.getString("jsonType")) ? new PeerToPeerFile(jsonObject) : null;
    }

    @Override
    public final UsageInfo getUsageInfo() throws RemoteStorageManager.RemoteStorageManagerException {
        // Returns an empty UsageInfo on every call; no usage data is requested from the peer.
        return new UsageInfo();
    }

    @Override
    public final Version getClientVersion() {
        return peerToPeer.getClient().getClientVersion();
    }

    @Override
    public final Version getServerVersion() {
        return peerToPeer.getClient().getServerVersion();
    }

    @Override
    public final Folder getFolder(Folder folder) throws RemoteStorageManager.RemoteStorageManagerException {
        // The callback collects the response from getItems, asking for up to 100000 items under
        // this folder's id; the result is read back from the callback once the call returns.
        final GetFolderCallback folderCb = new GetFolderCallback(log, folder);
        peerToPeer.getClient().getItems(
                peerToPeer.getTimeout(),
                folder.getObjId(),
                100000,
                false,
                folderCb
        );
        // A null collection means the callback got no items, so the call fails rather than
        // returning an empty folder.
        ItemCollection collection = folderCb.getItems();
        if (null == collection) {
            throw new RemoteStorageManager.RemoteStorageManagerException("getFolder got null result from the callback");
        }

        Folder result = new Folder(folder.getObjId());
        Additional additional = collection.getAdditional();
        // Only the subfolder ids (the map keys) are used; each one becomes an empty Folder child,
        // and the map values are ignored.
        Map<String, String> subfolders = null == additional ? null : additional.getSubfolders();
        if (subfolders != null) {
            for (String objId: subfolders.keySet()) {
                Folder subfolder = new Folder(objId);
                log.debug("PeerToPeerRemoteStorageManager", "getFolder: adding subfolder: %s", subfolder);
                result.addChild(subfolder);
            }
        }

        // Every item in every category becomes a file child that keeps the item's own path, so
        // downloadFile can map that path to a local target.
        String[] cats = collection.getCategoryNames();
        if (cats != null) {
            for (String cat: cats) {
                HashMap<String, Item> catContent = collection.getCategory(cat);
                if (catContent != null) {
                    for (String id: catContent.keySet()) {
                        Item item = catContent.get(id);
                        PeerToPeerFile peerFile = new PeerToPeerFile(item, item.getPath());
                        log.debug("PeerToPeerRemoteStorageManager", "getFolder: adding file: %s", peerFile);
                        result.addChild(peerFile);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final File downloadFile(File file, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException {
        // A one-element array, so the writer callback on the network path can store the downloaded
        // file; the method returns whatever it holds once the branch finishes.
        final File[] result = new File[1];
        try {
            if (file instanceof PeerToPeerFile) {
                final PeerToPeerFile peerFile = (PeerToPeerFile) file;
                // The item's remote path is checked for ".." segments and then mapped by local
                // storage to an absolute target; missing parent folders are created before any
                // branch writes there.
                final String targetFilePath = peerToPeer.getStorage().getLocalPath(checkedItemPath(peerFile.item.getPath()));
                final java.io.File targetFile = new java.io.File(targetFilePath);
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                final OTGManager manager = OTGManager.initialize(null,null,null);
                // The checks run in order: a ready OTG device is preferred, then a merely present
                // device over MTP, then the network client.
                if (manager.isOtgDeviceReady()) {
                    try {
                        Item item = peerFile.item;
                        long copied = OTGiosUtil.moveFile(item.getLocalPath(), targetFilePath);
                        // The move counts as a success only when the byte count equals the item's
                        // declared size; onStart is reported after the file is already in place.
                        if (copied == item.getSize()) {
                            result[0] = new PeerToPeerFile(item, targetFilePath);
                            callback.onStart();
                        } else {
                            callback.onError(new RemoteStorageManager.RemoteStorageManagerException("File size mismatch: expected=" + peerFile.item.getSize() + ", written=" + copied));
                        }
                    } catch (Exception e) {
                        callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                    }
                } else if (manager.isOtgDevicePresent()) {
                    UsbDevice otgDevice = manager.getOtgDevice();
                    // MTP needs a numeric object handle, so the item id is tried first, then the
                    // local path; a value that does not parse gives 0, which ends in "OTG Transfer
                    // Error1".
                    int itemId = 0;
                    try {
                        itemId = Integer.valueOf(peerFile.item.getId());
                    } catch (NumberFormatException e) { itemId = 0; }
                    if (itemId == 0) {
                        try {
                            itemId = Integer.valueOf(peerFile.item.getLocalPath());
                        } catch (NumberFormatException e) { itemId = 0; }
                    }

                    if (itemId != 0) {
                        MtpDevice mtpDevice = manager.getDevice(otgDevice.getDeviceName());
                        // A missing MTP device counts as a failed import.
                        final boolean status = mtpDevice == null ? false : mtpDevice.importFile(itemId, targetFilePath);
                        if (true == status) {
                            result[0] = new PeerToPeerFile(peerFile.item, targetFilePath);
                            // A synced settings file is parsed, and its Settings go to onSettings
                            // instead of onStart.
                            if (targetFilePath.contains("settings.sync.json")) {
                                try {
                                    InputStream is = new FileInputStream(targetFilePath);
                                    JSONObject sett = new JSONObject(MinoniaIOUtils.readString(is));
                                    Settings settings = new Settings(sett);
                                    is.close();
                                    log.debug("PeerToPeerRemoteStorageManager", "downloadFile setiings JSON: " + settings.toString());
                                    callback.onSettings(settings);
                                } catch (JSONException e) {
                                } catch (IOException e) {
                                }
                            } else {
                                callback.onStart();
                            }
                        } else {
                            callback.onError(new P2PException("OTG Transfer Error2"));
                        }
                    } else {
                        callback.onError(new P2PException("OTG Transfer Error1"));
                    }
                } else {
                    // Streams the item from the peer; DownloadedItemWriter writes it to
                    // targetFilePath, and on success it fills result[0].
                    peerToPeer.getClient().getItem(peerFile.item, peerToPeer.getTimeout(),
                            new DownloadedItemWriter(this, callback, targetFilePath, peerFile, result, targetFile));
                }
            } else {
                // Files of any other type are handled by a command interpreter built from the same
                // client, storage and timeout.
                PeerToPeerCommandInterpreter pci = new PeerToPeerCommandInterpreter(
                        peerToPeer.getClient(),
                        peerToPeer.getStorage(),
                        peerToPeer.getTimeout()
                );
                result[0] = pci.downloadFile(file, callback);
            }
        } catch (Exception e) {
            // Every failure in any branch, including the ".." path check, reaches the caller
            // wrapped in RemoteStorageManagerException.
            throw new RemoteStorageManager.RemoteStorageManagerException(e);
        }
        return result[0];
    }

    /**
     * Splits on both "/" and "\" and rejects any segment that is exactly "..": "a/../b" throws
     * IOException, while "a..b" or a null path passes unchanged.
     */
    private static String checkedItemPath(String path) throws IOException {
        if (path != null) {
            for (String segment : path.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    throw new IOException("Invalid item path: " + path);
                }
            }
        }
        return path;
    }

    final long transferFile(InputStream payload, final String target, final long fileSize, RemoteStorageManager.TransferCallback callback) throws IOException {

        java.io.File targetFile = new java.io.File(target);
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }

        log.debug("PeerToPeerRemoteStorageManager", "transferFile(): dest=%s, fileSize=%d, use bufferSize=%d", targetFile.getPath(), fileSize, transferBuffer.length);
        // Sizing the output buffer to the transfer buffer means each full read is handed to the
        // file in one write.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile), transferBuffer.length);
        long start = System.currentTimeMillis();
        long copied;
        try {
            copied= transferChunked(payload, out, fileSize, callback);
        } finally {
            out.flush();
            out.close();
        }
        long end = System.currentTimeMillis();

        long delta = end - start;
        // One is added to the elapsed time so that a copy finishing within the same millisecond
        // does not divide by zero; for example, 1,000,000 bytes over 499 ms logs 2000.
        log.debug("PeerToPeerRemoteStorageManager", "transferFile(): target=%s: expectedSize=%d, writtenSize=%d bytes, time=%d mls, speed=%d wrtn/time", target, fileSize, copied, delta, (copied / (delta + 1)));

        return copied;
    }

    private long transferChunked(final InputStream payload, final OutputStream out, final long fileSize, RemoteStorageManager.TransferCallback callback) throws IOException {
        long total = 0;

        // Loops until the callback reports cancellation or a read yields no bytes; cnt counts
        // bytes since the last progress report.
        for (int cnt = 0, len = 0, adjustLength = 0; !callback.isCancelled(); ) {
            boolean paused = callback.isPaused();
            // While paused, nothing is read; the loop polls once per second, and it still checks
            // for cancellation on each pass.
            if (paused) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // keep the loop running while paused
                len = 1;
                continue;
            }

            len = payload.read(transferBuffer);
            adjustLength = 0;
            if (len > 0) {
                // When the client has recorded a retry, the flag is cleared and the first
                // threadCount bytes of this read are skipped: with 8192 bytes read and threadCount
                // 100, bytes 100 to 8191 are written and len becomes 8092.
                if (peerToPeer.client.retryCount > 0) {
                    log.debug("PeerToPeerRemoteStorageManager", "adjustFlag is set, read=%d, adjustLength=%d", len, peerToPeer.client.threadCount);
                    peerToPeer.client.retryCount = 0;

                    adjustLength = peerToPeer.client.threadCount;
                    len -= adjustLength;

                    log.debug("PeerToPeerRemoteStorageManager", "applied adjustment: offset=%d, read=%d, adjustLength=%d", adjustLength, len, peerToPeer.client.threadCount);
                }

                out.write(transferBuffer, adjustLength, len);
                total += len;
                cnt += len;

                // One progress event fires per full buffer length written, and none once the total
                // reaches fileSize: with an 8192-byte buffer and 20000 bytes written, two events
                // fire and cnt keeps 3616.
                while (cnt >= transferBuffer.length && total < fileSize) {
                    callback.onProgress(new ProgressInfo(total, fileSize));
                    cnt -= transferBuffer.length;
                }
            }
            // End of stream (-1), a zero-length read, or a read fully consumed by the adjustment
            // ends the copy and returns the byte count.
            if (len <= 0) {
                return total;
            }
        }
        // Reached only through cancellation; the partial count is returned, and the caller's size
        // comparison then treats it as a mismatch unless it happens to match.
        log.debug("PeerToPeerRemoteStorageManager", "STOPPED while transferChunked, totalWritten=%d out of fileSize=%d", total, fileSize);
        return total;
    }

    @Override
    public final File uploadFile(File file, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException {
        // Nothing is sent; the same file object comes back.
        return file;
    }

    /**
     * Writes a received item to its local path and reports the result to the transfer callback.
     */
    static class DownloadedItemWriter implements IGetItemCallback {
        final PeerToPeerRemoteStorageManager manager;
        final RemoteStorageManager.TransferCallback callback;
        final String localPath;
        final PeerToPeerFile file;
        final File[] results;
        /**
         * The download target itself; every failure path deletes it so that no partial file
         * remains.
         */
        final java.io.File tempFile;

        DownloadedItemWriter(PeerToPeerRemoteStorageManager manager, RemoteStorageManager.TransferCallback callback, String localPath, PeerToPeerFile file, File[] results, java.io.File tempFile) {
            this.manager = manager;
            this.callback = callback;
            this.localPath = localPath;
            this.file = file;
            this.results = results;
            this.tempFile = tempFile;
        }

        @Override
        public final void onItem(InputStream inputStream, Map<String, List<String>> headerFields) {
            try {
                // Writes the stream to the target with the item's declared size as the expected
                // total for progress.
                long writtenSize = this.manager.transferFile(inputStream, this.localPath, this.file.item.getSize(), this.callback);
                long updatedSize = 0;
                if (headerFields != null && headerFields.containsKey("updated-size")) {
                    updatedSize = Long.parseLong(headerFields.get("updated-size").get(0));
                    this.manager.log.debug("PeerToPeerRemoteStorageManager","header values : "+"Updated Size : "+updatedSize);
                }
                // Accepts the result when the written bytes match the declared size, or match a
                // positive "updated-size" header: for an item of 1000 bytes with a header of 1200,
                // a 1200-byte write succeeds.
                if (writtenSize == this.file.item.getSize() || (updatedSize > 0 && writtenSize == updatedSize)) {
                    this.results[0] = new PeerToPeerFile(this.file.item, this.localPath);
                    this.callback.onStart();
                    return;
                }
                // A size mismatch is reported with the internal-error HTTP status, then the
                // partial file is removed.
                this.callback.onError(new P2PHttpException(HttpStatus.INTERNAL_ERROR.getRequestStatus(), "File size mismatch: expected=" + this.file.item.getSize() + ", written=" + writtenSize));
                if (this.tempFile != null && this.tempFile.exists()) {
                    try {//cleanup file if download request failed
                        this.tempFile.delete();
                    } catch (Exception ignore) {

                    }
                }
            } catch (IOException e) {
                this.callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                if (this.tempFile != null && this.tempFile.exists()) {
                    try {//cleanup file if download request failed
                        this.tempFile.delete();
                    } catch (Exception ignore) {

                    }
                }
            }
        }

        @Override
        public final void onError(P2PException exception) {
            // Client errors are forwarded unchanged before the target is removed.
            this.callback.onError(exception);
            if (this.tempFile != null && this.tempFile.exists()) {
                try {//cleanup file if download request failed
                    this.tempFile.delete();
                } catch (Exception ignore) {

                }
            }
        }

        @Override
        public final void onComplete() {
            // Reaching onComplete instead of onItem is reported as an authentication failure, and
            // the target is removed.
            this.callback.onError(new RemoteStorageManager.RemoteStorageManagerException(new P2PAuthException()));
            if (this.tempFile != null && this.tempFile.exists()) {
                try {//cleanup file if download request failed
                    this.tempFile.delete();
                } catch (Exception ignore) {

                }
            }
        }
    }
}
