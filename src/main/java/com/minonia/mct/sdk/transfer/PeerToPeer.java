/*
 * Base for peer-to-peer transfers that share a client, a local storage and a timeout; receiveFile
 * writes an incoming stream to the local path that the storage maps a remote path to.
 */
package com.minonia.mct.sdk.transfer;

import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.io.ILocalStorage;
import com.minonia.p2p.Client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PeerToPeer implements TransferConstants {

    protected final Client client;
    protected final ILocalStorage storage;
    protected final int timeout;

    protected PeerToPeer(final Client client, final ILocalStorage storage, final int timeout) {
        this.client = client;
        this.storage = storage;
        this.timeout = timeout;
    }

    protected final File receiveFile(final InputStream in, final String remotePath) throws IOException {
        // Any ".." segment is rejected before the path is mapped, so a remote path containing one
        // is never written.
        if (hasParentSegment(remotePath)) {
            throw new IOException("Invalid path: " + remotePath);
        }
        final java.io.File file = new java.io.File(storage.getLocalPath(remotePath));
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        final FileOutputStream out = new FileOutputStream(file);
        // The input stream is read to its end but not closed here; the caller keeps ownership of
        // it.
        IOUtils.copyLarge(in, out);
        out.flush();
        out.close();

        return new File(file.getAbsolutePath());
    }

    private static boolean hasParentSegment(final String path) {
        if (path == null) {
            return false;
        }
        // Splits on both slash and backslash, so "a/../b" and "a\..\b" both match, while a name
        // like "a..b" does not.
        for (final String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    final ILocalStorage getStorage() {
        return storage;
    }

    final Client getClient() {
        return client;
    }

    final int getTimeout() {
        return timeout;
    }
}
