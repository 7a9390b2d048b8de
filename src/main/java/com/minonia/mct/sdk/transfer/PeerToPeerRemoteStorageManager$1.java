package com.minonia.mct.sdk.transfer;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a received item to its local path and reports the result to the transfer callback.
 */
class PeerToPeerRemoteStorageManager$1 implements IGetItemCallback {
    final PeerToPeerRemoteStorageManager manager;
    final RemoteStorageManager.TransferCallback callback;
    final String localPath;
    final PeerToPeerFile file;
    final File[] results;
    final java.io.File tempFile;

    PeerToPeerRemoteStorageManager$1(PeerToPeerRemoteStorageManager manager, RemoteStorageManager.TransferCallback callback, String localPath, PeerToPeerFile file, File[] results, java.io.File tempFile) {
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
            // The write succeeds when it matches the item size or a positive "updated-size" header
            // sent by the peer; otherwise the partial local file is deleted.
            long writtenSize = this.manager.transferFile2(inputStream, this.localPath, this.file.item.getSize(), this.callback);
            long updatedSize = 0;
            if (headerFields != null && headerFields.containsKey("updated-size")) {
                // Only the first value of the header is used; a non-numeric value throws
                // NumberFormatException, which the IOException handler below does not catch.
                updatedSize = Long.parseLong(headerFields.get("updated-size").get(0));
                this.manager.log.debug("PeerToPeerRemoteStorageManager","header values : "+"Updated Size : "+updatedSize);
            }
            if (writtenSize == this.file.item.getSize() || (updatedSize > 0 && writtenSize == updatedSize)) {
                this.results[0] = new PeerToPeerFile(this.file.item, this.localPath);
                this.callback.onStart();
                return;
            }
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
        // Completion without an onItem call is reported as an authentication failure, and any file
        // left at the target path is removed.
        this.callback.onError(new RemoteStorageManager.RemoteStorageManagerException(new P2PAuthException()));
        if (this.tempFile != null && this.tempFile.exists()) {
            try {//cleanup file if download request failed
                this.tempFile.delete();
            } catch (Exception ignore) {

            }
        }
    }
}
