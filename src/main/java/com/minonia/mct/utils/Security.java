package com.minonia.mct.utils;

import com.minonia.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File checksums for uploads: SHA-256 over the whole file or over one byte range.
 */
public class Security {

    private final Log log;

    public Security(Log log) {
        this.log = log;
    }

    /**
     * Digest of the file, or of length bytes from offset when both are not negative; null on error.
     */
    public final byte[] computeChecksum(String path, long offset, long length) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(path);
            if (offset > 0) {
                long skipped = 0;
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
            }
            long remaining = length < 0 ? Long.MAX_VALUE : length;
            byte[] buffer = new byte[8192];
            int read;
            while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                digest.update(buffer, 0, read);
                remaining -= read;
            }
            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            if (log != null) {
                log.e("Security", "computeChecksum failed for " + path, e);
            }
            return null;
        } finally {
            MctUtils.closeQuietly(in);
        }
    }

    /** Lower-case hex of the digest. */
    public static String checksumToString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
